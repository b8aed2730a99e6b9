package com.common.refresh.layout.constants;

/** What a refresh layout is doing: nothing, refreshing (header shown) or loading more (footer shown). */
public enum RefreshState {
    /**
     * None is the only state in which a pull or autoRefresh can start.
     */
    None,
    Refreshing,
    Loading
}
