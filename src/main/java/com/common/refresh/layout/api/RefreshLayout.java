package com.common.refresh.layout.api;

import com.common.refresh.layout.constants.RefreshState;
import com.common.refresh.layout.listener.OnLoadMoreListener;
import com.common.refresh.layout.listener.OnRefreshListener;

/** A pull-to-refresh and load-more container, as its listeners see it. */
public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Starts refreshing as if pulled; false when refresh is off or something is running. */
    boolean autoRefresh();

    /**
     * Ends refreshing. It has no effect unless the layout is refreshing.
     */
    RefreshLayout finishRefresh();

    /**
     * Ends loading. It has no effect unless the layout is loading.
     */
    RefreshLayout finishLoadMore();

    /** Ends loading and stops further loads until the next refresh. */
    RefreshLayout finishLoadMoreWithNoMoreData();

    /**
     * Reports the current state, as described by RefreshState.
     */
    RefreshState getState();
}
