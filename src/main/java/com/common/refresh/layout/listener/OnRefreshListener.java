/*
 * Called once Refreshing begins; nothing starts until finishRefresh.
 */
package com.common.refresh.layout.listener;

import com.common.refresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
