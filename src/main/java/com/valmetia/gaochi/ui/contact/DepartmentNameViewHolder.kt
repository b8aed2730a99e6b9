/*
 * Row holder that shows a department's name with its sum in parentheses, such as "Sales (12)". A
 * tap on the row calls the listener with the row's adapter position and a fixed second argument of
 * 0.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Department

class DepartmentNameViewHolder(itemView: View, private val listener: (Int, Int) -> Unit) : DataViewHolder<Department>(itemView),
    View.OnClickListener {
    private val tvDepartmentName: TextView by inject(R.id.tv_department_name)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        listener(adapterPosition, 0)
    }

    override fun bind(data: Department, position: Int) {
        tvDepartmentName.text = "${data.name} (${data.sum})"
    }
}
