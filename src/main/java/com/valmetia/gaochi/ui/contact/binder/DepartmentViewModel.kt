/*
 * Binds the department of a ContactModel as a group row, showing either an image icon or a
 * coloured initial letter. Every tap on the row calls the listener with no arguments, so no
 * position reaches the owner.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.hide
import com.common.widget.invisible
import com.common.widget.show
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.ContactModel

class DepartmentViewModel(
    itemView: View,
    private val listener: () -> Unit
) : ContactModelViewHolder(itemView) {

    private val ivDepartmentIcon: ImageView by inject(R.id.iv_team_icon)
    private val tvDepartmentIcon: TextView by inject(R.id.tv_team_icon)
    private val tvDepartmentName: TextView by inject(R.id.tv_team_name)
    private val tvType: TextView by inject(R.id.tv_team_type)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        listener()
    }

    override fun bind(data: ContactModel, position: Int) {
        // The entry must carry a department; a null one throws here and nothing is bound.
        val departmen = data.department ?: throw NullPointerException()
        // Only the name compared here gets the image icon and the other type label; every other
        // name gets a letter badge.
        if (departmen.name == "组织架构") {
            // A holder can be bound again to another item, so each branch sets the visibility of
            // both icon views.
            tvDepartmentIcon.invisible()
            ivDepartmentIcon.show()
            tvType.text = "全员群"
        } else {
            tvDepartmentIcon.show()
            ivDepartmentIcon.hide()
            // The badge shows the first character of the name, so the name must be non-empty.
            tvDepartmentIcon.text = departmen.name[0].toString()
            tvDepartmentIcon.setBackgroundResource(
                when (position % 3) {
                    0 -> R.drawable.shape_round_yellow_2
                    1 -> R.drawable.shape_round_red_2
                    else -> R.drawable.shape_round_green_2
                }
            )
            tvType.text = "部门群"
        }
        tvDepartmentName.text = departmen.name
    }
}
