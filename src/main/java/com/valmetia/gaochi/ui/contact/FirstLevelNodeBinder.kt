/*
 * Binds a top-level department node in a tree view. It shows the name and sum and opens
 * DepartmentActivity when the name is tapped. It rotates the expand arrow to 180 degrees when the
 * node is expanded and to 0 when it is collapsed. bindView sets the arrow from the node's stored
 * state each time the row is bound. onNodeToggled updates both the arrow and the bottom divider
 * when the node is toggled. The Finder implementation lets inject find views through itemView.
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

class FirstLevelNodeBinder(itemView: View) : BaseNodeViewBinder(itemView), Finder {

    private val tvTeamName: TextView by inject(R.id.tv_department_name)
    private val vLineBottom: View by inject(R.id.v_line_bottom)
    private val ivExpandHint: ImageView by inject(R.id.iv_expand_hint)

    private var toggleTriggerViewId = R.id.iv_expand_hint

    override fun setToggleTriggerViewId(toggleTriggerViewId: Int) {
        this.toggleTriggerViewId = toggleTriggerViewId
    }

    override fun bindView(treeNode: TreeNode) {
        // treeNode.value is cast to Department at each use, so a node that holds any other value
        // type throws when it is bound or its name is tapped.
        tvTeamName.text = "${(treeNode.value as Department).name} (${(treeNode.value as Department).sum})"
        tvTeamName.setOnClickListener {
            itemView.context.startActivity(Intent(itemView.context, DepartmentActivity::class.java)
                .putExtra("department_id",(treeNode.value as Department).id)
                .putExtra("department_name",(treeNode.value as Department).name))
        }
        // Only the arrow follows the stored state here. vLineBottom is not changed in bindView; it
        // is shown or hidden only in onNodeToggled.
        if (treeNode.isExpanded) {
            ivExpandHint.rotation = 180f
        } else {
            ivExpandHint.rotation = 0f
        }
    }

    override fun <T : View> findView(resId: Int): T {
        return itemView.findViewById(resId)
    }

    override fun onNodeToggled(treeNode: TreeNode, expand: Boolean) {
        super.onNodeToggled(treeNode, expand)
        if (expand) {
            vLineBottom.show()
            ivExpandHint.rotation = 180f
        } else {
            vLineBottom.hide()
            ivExpandHint.rotation = 0f
        }
    }

    override fun getToggleTriggerViewId(): Int = R.id.iv_expand_hint
}
