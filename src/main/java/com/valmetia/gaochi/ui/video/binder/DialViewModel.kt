/*
 * Base binder for the dial pages; it adds show and hide, which toggle the whole itemView.
 */
package com.valmetia.gaochi.ui.video.binder

import android.view.View
import com.common.widget.show
import com.common.widget.hide
import com.valmetia.gaochi.app.base.ViewModelBinder

abstract class DialViewModel(itemView: View) : ViewModelBinder<Any>(itemView) {
    /**
     * Empty on purpose for this base; the subclasses wire their views in init.
     */
    override fun bind(data: Any) {
    }

    /**
     * 显示该页面
     */
    fun show() {
        itemView.show()
    }

    /**
     * 隐藏该页面
     */
    fun hide() {
        itemView.hide()
    }

}
