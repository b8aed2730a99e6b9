/*
 * Picks the row layout and the binder for each depth of the contact tree. Depths 0 to 2 use the
 * three department-level rows, and depth 3 is a contact row, the only one that gets the call
 * callback. Any other number, for example 4, falls back to the title row.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import com.common.widget.treeview.base.BaseNodeViewBinder
import com.common.widget.treeview.base.BaseNodeViewFactory
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Contact

class ContactNodeFactory(private val call: (Contact) -> Unit): BaseNodeViewFactory() {
    override fun getNodeViewBinder(view: View, viewType: Int): BaseNodeViewBinder {
        return when (viewType) {
            0 -> FirstLevelNodeBinder(view)
            1 -> SecondLevelNodeBinder(view)
            2 -> ThirdLevelNodeBinder(view)
            3 -> ContactNodeBinder(view, call)
            else -> ContactTitleNodeBinder(view)
        }
    }

    /**
     * The numbering matches getNodeViewBinder, so each binder finds the view ids its own layout
     * supplies.
     */
    override fun getNodeLayoutId(level: Int): Int {
        return when (level) {
            0 -> R.layout.item_contact_level_1
            1 -> R.layout.item_contact_level_2
            2 -> R.layout.item_contact_level_3
            3 -> R.layout.item_contact
            else -> R.layout.item_contact_title
        }
    }

}
