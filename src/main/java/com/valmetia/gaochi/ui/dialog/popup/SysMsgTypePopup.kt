/*
 * Bottom popup that lists the given type names as centred 52dp rows and hands the tapped name to
 * onItemSelectedListener before closing. onCreate wires the cancel button and adds one row per
 * entry of types, in order, with a 1dp gray divider after every row except the last. An empty
 * array leaves only the cancel button.
 */
package com.valmetia.gaochi.ui.dialog.popup

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.widget.components.inject
import com.common.widget.dp2px
import com.lxj.xpopup.core.BottomPopupView
import com.valmetia.gaochi.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class SysMsgTypePopup(context: Context, private val types: Array<String>, private val onItemSelectedListener: (String) -> Unit) :
  BottomPopupView(context) {

  private val llTypes: LinearLayout by inject(R.id.ll_types)
  private val tvCancel: TextView by inject(R.id.tv_cancel)

  override fun onCreate() {
    super.onCreate()
    tvCancel.setOnClickListener {
      dismiss()
    }
    // every item except the last one gets a separator line
    types
      .forEachIndexed { index, s ->
        addItemView(s, index != types.size - 1)
      }
  }

  /**
   * withLine adds a divider below the row; with three types, rows 0 and 1 get one and row 2 does
   * not.
   */
  private fun addItemView(text: String, withLine: Boolean = true) {
    TextView(context).apply {
      width = ViewGroup.LayoutParams.MATCH_PARENT
      height = dp2px(52f).toInt()
      gravity = Gravity.CENTER
      textColor = ContextCompat.getColor(context, R.color.black_333333)
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
      this.text = text
      setOnClickListener {
        onItemSelectedListener(text)
        dismiss()
      }
    }.also {
      llTypes.addView(it)
    }
    if (withLine) {
      View(context)
        .apply {
          backgroundColor = ContextCompat.getColor(context, R.color.gray_f6f6f6)
        }
        .also {
          llTypes.addView(it)
          // Set after addView, because LinearLayout assigns default layout params during addView
          // and layoutParams is null before that.
          it.layoutParams.height = dp2px(1f).toInt()
          it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
  }

  override fun getImplLayoutId(): Int = R.layout.popup_sys_msg_type
}
