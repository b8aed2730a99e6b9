/*
 * The RecyclerView's adapter keeps a flat list of shown nodes, taken from the root's
 * visibleDescendants when the TreeView is built. Each node's level serves as its view type, so the
 * factory chooses the layout and the binder per level. A tap on a node's toggle view expands or
 * collapses it: the adapter splices the node's visible descendants into or out of the flat list,
 * notifies the changed range, and then tells the binder.
 */
package com.common.widget.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.widget.treeview.base.BaseNodeViewBinder;
import com.common.widget.treeview.base.BaseNodeViewFactory;

import java.util.List;

/** A list of the root's nodes, where expanded nodes show their children below them. */
public class TreeView {

    private final RecyclerView recyclerView;

    public TreeView(TreeNode root, Context context, BaseNodeViewFactory factory) {
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new Adapter(root, factory));
    }

    public View getView() {
        return recyclerView;
    }

    private static class Adapter extends RecyclerView.Adapter<BaseNodeViewBinder> {
        private final BaseNodeViewFactory factory;
        private final List<TreeNode> nodes;

        Adapter(TreeNode root, BaseNodeViewFactory factory) {
            this.factory = factory;
            // The list is a snapshot, so nodes added to the tree afterwards do not show in this
            // adapter.
            this.nodes = root.visibleDescendants();
        }

        @Override
        public int getItemViewType(int position) {
            // Since the level is the view type, RecyclerView reuses a row only for another node of
            // the same level.
            return nodes.get(position).getLevel();
        }

        @NonNull
        @Override
        public BaseNodeViewBinder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(factory.getNodeLayoutId(viewType), parent, false);
            return factory.getNodeViewBinder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseNodeViewBinder holder, int position) {
            TreeNode node = nodes.get(position);
            int triggerId = holder.getToggleTriggerViewId();
            // An id of 0 makes the whole row the trigger; an id not found in the row gives null,
            // and then no listener is set.
            View trigger = triggerId == 0 ? holder.itemView : holder.itemView.findViewById(triggerId);
            // A separate trigger view always toggles, while a whole-row trigger toggles only when
            // the node allows item clicks.
            if (trigger != null && (triggerId != 0 || node.isItemClickEnable())) {
                trigger.setOnClickListener(v -> toggle(holder));
            } else if (trigger != null) {
                // This clears a listener left on a recycled row by its earlier node.
                trigger.setOnClickListener(null);
            }
            // Bound after the toggle listener, so a binder's own row listener wins.
            holder.bindView(node);
        }

        @Override
        public int getItemCount() {
            return nodes.size();
        }

        private void toggle(BaseNodeViewBinder holder) {
            // The position is read at tap time, because earlier toggles may have shifted the row
            // since it was bound.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            TreeNode node = nodes.get(position);
            if (node.isExpanded()) {
                // For example, a node with 3 children, one of them expanded with 2 children of its
                // own, removes 5 rows.
                int count = node.visibleDescendants().size();
                node.setExpanded(false);
                nodes.subList(position + 1, position + 1 + count).clear();
                notifyItemRangeRemoved(position + 1, count);
            } else {
                // Children keep their own expanded flags, so reopening a node also brings back its
                // nested open branches.
                node.setExpanded(true);
                List<TreeNode> shown = node.visibleDescendants();
                nodes.addAll(position + 1, shown);
                notifyItemRangeInserted(position + 1, shown.size());
            }
            holder.onNodeToggled(node, node.isExpanded());
        }
    }
}
