/*
 * Binder for title rows of the contact tree. bindView sets nothing, so the row shows only its
 * layout.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import com.common.widget.treeview.TreeNode
import com.common.widget.treeview.base.BaseNodeViewBinder

class ContactTitleNodeBinder(itemView: View): BaseNodeViewBinder(itemView) {
    override fun bindView(treeNode: TreeNode) {
    }

}
