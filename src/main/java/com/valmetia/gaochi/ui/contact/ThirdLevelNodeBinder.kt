/*
 * Binds a third-level department row in a tree view, showing only the name and drawing its
 * connector lines from where the node and its parent sit among their siblings. Toggling the node
 * runs the base handling, then opens DepartmentActivity with the department's id and name.
 */
package com.valmetia.gaochi.ui.contact

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.common.widget.components.Finder
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.common.widget.treeview.TreeNode
import com.common.widget.treeview.base.BaseNodeViewBinder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Department

class ThirdLevelNodeBinder(itemView: View) : BaseNodeViewBinder(itemView), Finder {
    private val tvTeamName: TextView by inject(R.id.tv_department_name)
    private val vLineBottom: View by inject(R.id.v_line_bottom)
    private val vLineOuter: View by inject(R.id.v_line_outer)

    override fun bindView(treeNode: TreeNode) {
        tvTeamName.text = "${(treeNode.value as Department).name}"

        if (treeNode.isLastChild) {
            hide(vLineBottom)
        } else {
            show(vLineBottom)
        }
        // The outer line is hidden when the parent is the last child. The parent is asserted
        // non-null, so a node bound here must have a parent.
        if (treeNode.parent!!.isLastChild) {
            hide(vLineOuter)
        } else {
            show(vLineOuter)
        }
    }

    override fun <T : View> findView(resId: Int): T = itemView.findViewById<View>(resId) as T

    override fun onNodeToggled(treeNode: TreeNode, expand: Boolean) {
        super.onNodeToggled(treeNode, expand)
        val intentReview = Intent(itemView.context, DepartmentActivity::class.java)
        intentReview.putExtra("department_id", (treeNode.value as Department).id)
        intentReview.putExtra("department_name", (treeNode.value as Department).name)
        itemView.context.startActivity(intentReview)
    }
}
