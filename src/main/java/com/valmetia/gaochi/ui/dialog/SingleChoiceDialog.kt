/*
 * Shows a dialog listing text choices as tappable rows and reports the tapped row's position to a
 * callback. Callers chain setItems and setItemSelectedListener, each returning the dialog.
 * onBindView then turns the collected strings into rows inside llChoiceItem, with a 1dp divider
 * between neighbours. Items must be supplied before the view is bound, while the listener is read
 * only when a row is tapped.
 */
package com.valmetia.gaochi.ui.dialog

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.common.widget.dp2px
import com.valmetia.gaochi.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class SingleChoiceDialog : BaseCommonDialog<SingleChoiceDialog>() {

  private val llChoiceItem: LinearLayout by inject(R.id.ll_choice_item)
  private val tvCancel: TextView by inject(R.id.tv_cancel)

  /**
   * When null, a row tap only dismisses the dialog and reports nothing.
   */
  private var listener: ((Int) -> Unit)? = null

  /**
   * Filled by setItems and read once in onBindView; setItems appends, so calls with two and then
   * three strings give five rows.
   */
  private val items = arrayListOf<String>()

  override fun onBindView(root: View) {
    super.onBindView(root)
    if (items.isNotEmpty()) {
      items
        .map {
          createItemView(activity!!, it)
        }
        .forEachIndexed { i, view ->
          // separator line between consecutive items
          if (i != 0) {
            llChoiceItem.addView(createLineView(activity!!))
          }
          llChoiceItem.addView(view)
          view.setOnClickListener {
            // i is the position in items, so tapping the third string reports 2.
            listener?.invoke(i)
            dialog?.dismiss()
          }
        }

    }
    tvCancel.setOnClickListener {
      dismiss()
    }
  }

  private fun createItemView(context: Context, text: String): View {
    return TextView(context).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
      height = dp2px(activity!!, 55f).toInt()
      width = ViewGroup.LayoutParams.MATCH_PARENT
      gravity = Gravity.CENTER
      this.text = text
      textColor = ContextCompat.getColor(context, R.color.black_333333)
      background = ContextCompat.getDrawable(context, R.drawable.shape_round_white_8)
    }
  }

  private fun createLineView(context: Context): View {
    return TextView(context).apply {
      height = dp2px(activity!!, 1f).toInt()
      width = ViewGroup.LayoutParams.MATCH_PARENT
      backgroundColor = ContextCompat.getColor(context, R.color.line_color_f5)
    }
  }

  fun setItemSelectedListener(listener: (Int) -> Unit): SingleChoiceDialog {
    this.listener = listener
    return this
  }

  fun setItems(items: List<String>): SingleChoiceDialog {
    this.items.addAll(items)
    return this
  }

  override fun getLayoutId(): Int = R.layout.dialog_single_choice
}
