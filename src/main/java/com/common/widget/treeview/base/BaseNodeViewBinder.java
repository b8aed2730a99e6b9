package com.common.widget.treeview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.common.widget.treeview.TreeNode;

/** Shows one node. A tap on the toggle view (the whole row when its id is 0) expands or collapses it. */
public abstract class BaseNodeViewBinder extends RecyclerView.ViewHolder {

    /**
     * 0 by default: the whole row toggles, if the node allows item clicks.
     */
    private int toggleTriggerViewId;

    public BaseNodeViewBinder(View itemView) {
        super(itemView);
    }

    public abstract void bindView(TreeNode treeNode);

    /** Called after the node was expanded (true) or collapsed (false) by a tap. */
    public void onNodeToggled(TreeNode treeNode, boolean expand) {
    }

    public int getToggleTriggerViewId() {
        return toggleTriggerViewId;
    }

    /**
     * Read on every bind, so a change applies from the next bind.
     */
    public void setToggleTriggerViewId(int toggleTriggerViewId) {
        this.toggleTriggerViewId = toggleTriggerViewId;
    }
}
