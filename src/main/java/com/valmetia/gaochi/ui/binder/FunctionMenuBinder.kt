/*
 * Binds one menu row by putting the model's title and icon resource into the text and image views.
 * A tap anywhere on the row calls the listener, which is not told which item was tapped.
 */
package com.valmetia.gaochi.ui.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.model.FunctionMenuModel

class FunctionMenuBinder(itemView: View,
                         private val listener: () -> Unit
) : ViewModelBinder<FunctionMenuModel>(itemView) {
    private val ivMenuIcon: ImageView by inject(R.id.iv_menu_icon)
    private val tvMenu: TextView by inject(R.id.tv_menu)

    /**
     * The click listener is set once for each holder, not on every bind.
     */
    init {
        itemView.setOnClickListener {
            listener()
        }
    }

    override fun bind(data: FunctionMenuModel) {
        tvMenu.text = data.title
        ivMenuIcon.setImageResource(data.icon)
    }
}
