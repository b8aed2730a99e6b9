/*
 * Breadcrumb-style item that shows a department name. The hint icon is hidden on the first item
 * and shown on all others. The name is marked selected on every item except the last. A tap
 * reports the item's adapter position to the listener.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.recycler.DataViewHolder
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Department

class NavViewHolder(itemView: View, private val adapter: SimpleRecyclerAdapter<*, *>, private val listener: (Int) -> Unit) : DataViewHolder<Department>(itemView),
    View.OnClickListener {
    private val ivNavHint: ImageView by inject(R.id.iv_nav_hint)
    private val tvName: TextView by inject(R.id.tv_department_name)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        listener(adapterPosition)
    }

    override fun bind(data: Department, position: Int) {
        tvName.text = data.name
        if (adapterPosition == 0) {
            ivNavHint.hide()
        } else {
            ivNavHint.show()
        }
        // This needs the shared adapter so it can compare against the full size. With 3 items,
        // positions 0 and 1 are selected and position 2 is not.
        tvName.isSelected = position != adapter.data.size - 1
    }

}
