/*
 * Shows a modal loading indicator with an optional tip text. Builder collects the message, its
 * visibility and the cancel options. create then inflates the loading layout, fills or hides the
 * tip, and applies the cancel flags. Both show overloads rewrite the tip before showing, so the
 * Builder message is replaced on each show.
 */
package com.common.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.common.widget.R

class LoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    class Builder(private val context: Context) {
        private var message: String? = null
        private var isShowMessage = true
        /**
         * By default the dialog cannot be cancelled by back press or by touching outside.
         */
        private var isCancelable = false
        private var isCancelOutside = false

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setShowMessage(isShowMessage: Boolean): Builder {
            this.isShowMessage = isShowMessage
            return this
        }

        fun setCancelable(isCancelable: Boolean): Builder {
            this.isCancelable = isCancelable
            return this
        }

        fun setCancelOutside(isCancelOutside: Boolean): Builder {
            this.isCancelOutside = isCancelOutside
            return this
        }

        fun create(): LoadingDialog {
            val inflater = LayoutInflater.from(context)
            val layout = inflater.inflate(R.layout.dialog_loading, null)
            val loadingDialog = LoadingDialog(context, R.style.LoadingDialogStyle)
            val msgText = layout.findViewById<View>(R.id.tv_dialog_tip) as TextView
            // When hidden, the tip is GONE, so later show calls still set its text but it stays
            // invisible.
            if (isShowMessage) {
                msgText.text = message
            } else {
                msgText.visibility = View.GONE
            }
            loadingDialog.setContentView(layout)
            loadingDialog.setCancelable(isCancelable)
            loadingDialog.setCanceledOnTouchOutside(isCancelOutside)
            return loadingDialog
        }
    }

    fun show(msg: String = "加载中...") {
        val tvTip: TextView = findViewById(R.id.tv_dialog_tip)
        tvTip.text = msg
        super.show()
    }

    /**
     * Runs for a no-argument show and resets the tip to the default text each time.
     */
    override fun show() {
        val tvTip: TextView = findViewById(R.id.tv_dialog_tip)
        tvTip.text = "加载中..."
        super.show()
    }

}
