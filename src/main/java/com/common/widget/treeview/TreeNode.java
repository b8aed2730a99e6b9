package com.common.widget.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link TreeView}: a value shown at a level (the level also picks the node's layout
 * and binder). The root holds the top nodes and is not shown itself.
 */
public class TreeNode {

    private final Object value;
    private final int level;
    private TreeNode parent;
    /**
     * getChildren hands out this live list. Nodes added through it get no parent.
     */
    private List<TreeNode> children = new ArrayList<>();
    private boolean expanded;
    private boolean itemClickEnable = true;

    public TreeNode(Object value, int level) {
        this.value = value;
        this.level = level;
    }

    public static TreeNode root() {
        // Level -1 is never shown. The root is expanded, so its children are listed.
        TreeNode root = new TreeNode(null, -1);
        root.expanded = true;
        return root;
    }

    public Object getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** Replaces the children; each one gets this node as its parent. */
    public void setChildren(List<TreeNode> children) {
        // Copied, so later changes to the caller's list don't alter the tree.
        this.children = new ArrayList<>(children);
        for (TreeNode child : this.children) {
            child.parent = this;
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isItemClickEnable() {
        return itemClickEnable;
    }

    public void setItemClickEnable(boolean itemClickEnable) {
        this.itemClickEnable = itemClickEnable;
    }

    public boolean isLastChild() {
        // False for a node without a parent. Compares identity, not value.
        return parent != null && parent.children.get(parent.children.size() - 1) == this;
    }

    /** The nodes shown under this one: each child, followed by its own shown nodes if expanded. */
    List<TreeNode> visibleDescendants() {
        // Depth-first in display order, and collapsed subtrees are left out. Example: A (expanded,
        // with A1 and A2) and B (collapsed) give [A, A1, A2, B].
        List<TreeNode> list = new ArrayList<>();
        for (TreeNode child : children) {
            list.add(child);
            if (child.expanded) {
                list.addAll(child.visibleDescendants());
            }
        }
        return list;
    }
}
