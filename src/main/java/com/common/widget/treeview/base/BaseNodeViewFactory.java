package com.common.widget.treeview.base;

import android.view.View;

/** Makes the layout and the binder of each node level. */
public abstract class BaseNodeViewFactory {

    /**
     * viewType is the node's level, as TreeView uses levels for view types.
     */
    public abstract BaseNodeViewBinder getNodeViewBinder(View view, int viewType);

    public abstract int getNodeLayoutId(int level);
}
