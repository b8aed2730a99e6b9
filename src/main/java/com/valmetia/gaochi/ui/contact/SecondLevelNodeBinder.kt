/*
 * Binds a second-level department row in a tree view: it shows the name and sum, opens
 * DepartmentActivity when the name is tapped, and sets the expand arrow, structure icons and
 * connector lines. bindView sets these from the node on each bind, and onNodeToggled repeats the
 * arrow and sub-line rules when the node expands or collapses.
 */
package com.valmetia.gaochi.ui.contact

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.common.widget.components.Finder
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.common.widget.treeview.TreeNode
import com.common.widget.treeview.base.BaseNodeViewBinder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Department

class SecondLevelNodeBinder(itemView: View) : BaseNodeViewBinder(itemView), Finder {
    private val tvTeamName: TextView by inject(R.id.tv_department_name)
    private val vLineBottom: View by inject(R.id.v_line_bottom)
    private val vLineSubBottom: View by inject(R.id.v_line_sub_bottom)
    private val ivStructIcon: ImageView by inject(R.id.iv_struct_icon)
    private val ivEmptyStructIcon: ImageView by inject(R.id.iv_empty_struct_icon)
    private val ivExpandHint: ImageView by inject(R.id.iv_expand_hint)
    private var toggleTriggerViewId: Int = R.id.iv_expand_hint

    override fun setToggleTriggerViewId(toggleTriggerViewId: Int) {
        this.toggleTriggerViewId = toggleTriggerViewId
    }

    override fun bindView(treeNode: TreeNode) {
        val department = treeNode.value as Department
        // For example, a department named Sales with sum 12 shows as "Sales (12)".
        tvTeamName.text = "${department.name} (${department.sum})"

        // The listener is set on each bind, so a reused row opens the department it currently
        // shows.
        tvTeamName.setOnClickListener {
            val intentReview = Intent(itemView.context, DepartmentActivity::class.java)
            intentReview.putExtra("department_id", (treeNode.value as Department).id)
            intentReview.putExtra("department_name", (treeNode.value as Department).name)
            itemView.context.startActivity(intentReview)
        }

        // A null children list counts as no children; only a non-empty list shows the expand hint,
        // which is rotated 180 degrees while expanded.
        if (department.children?.isNotEmpty() == true) {
            show(ivStructIcon)
            hide(ivEmptyStructIcon)
            show(ivExpandHint)
            if (treeNode.isExpanded) {
                ivExpandHint.rotation = 180F
                show(vLineSubBottom)
            } else {
                ivExpandHint.rotation = 0F
                hide(vLineSubBottom)
            }
        } else {
            hide(ivStructIcon)
            show(ivEmptyStructIcon)
            hide(ivExpandHint)
            hide(vLineSubBottom)
        }

        // The bottom connector is hidden on the last sibling.
        if (treeNode.isLastChild) {
            hide(vLineBottom)
        } else {
            show(vLineBottom)
        }
    }

    override fun getToggleTriggerViewId(): Int = R.id.iv_expand_hint
    override fun <T : View> findView(resId: Int): T = itemView.findViewById<View>(resId) as T

    override fun onNodeToggled(treeNode: TreeNode, expand: Boolean) {
        super.onNodeToggled(treeNode, expand)
        // This checks hasChildren, not the children list that bindView checks; collapsing, or
        // expanding a node without children, resets the arrow and hides the sub line.
        if (expand && (treeNode.value as Department).hasChildren()) {
            show(vLineSubBottom)
            ivExpandHint.rotation = 180F
        } else {
            hide(vLineSubBottom)
            ivExpandHint.rotation = 0F
        }
    }
}
