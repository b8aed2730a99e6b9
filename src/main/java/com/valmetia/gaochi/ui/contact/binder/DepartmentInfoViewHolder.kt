/*
 * Binds one Department into a row that shows its name with its count and a fixed type label. A tap
 * anywhere on the row passes the adapter position to the listener.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Department

class DepartmentInfoViewHolder(
    itemView: View,
    private val listener: (position: Int) -> Unit
) : DataViewHolder<Department>(itemView) {

    private val tvDepartmentName: TextView by inject(R.id.tv_team_name)
    private val tvDepartmentType: TextView by inject(R.id.tv_team_type)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        listener(adapterPosition)
    }

    override fun bind(data: Department, position: Int) {
        // Name and count are joined with a space and brackets, so name Sales with count 12 shows
        // as Sales (12).
        tvDepartmentName.text = data.name + " (" + data.count + ")"
        tvDepartmentType.text = "部门群"
    }
}
