/*
 * Loading dialog with a tip text and an animated image. Builder.create() inflates
 * dialog_view_loading, applies the message visibility and cancel flags, and sets that view as
 * content. Both show overloads then look up tv_dialog_tip and iv_loading_img, set the text, start
 * the frame animation and call Dialog.show(). These views exist only after create() has set the
 * content view, so build through the Builder before showing.
 */
package com.valmetia.gaochi.widget.video.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valmetia.gaochi.R

class ViewLoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * 显示指定的提示内容
     */
    fun show(msg: String = "加载中...") {
        // Overwriting the text keeps any GONE visibility set in create(), so a hidden message
        // stays hidden.
        val text = findViewById<TextView>(R.id.tv_dialog_tip)
        text.text = msg
        startAnimation()
        super.show()
    }

    /**
     * 显示默认的提示内容
     */
    override fun show() {
        val text = findViewById<TextView>(R.id.tv_dialog_tip)
        text.text = "加载中..."
        startAnimation()
        super.show()
    }

    /**
     * Requires iv_loading_img's background to be an AnimationDrawable; any other drawable makes
     * the cast throw.
     */
    private fun startAnimation() {
        val img = findViewById<ImageView>(R.id.iv_loading_img)
        val animation = img.background as AnimationDrawable
        //开始
        animation.start()
    }

    /**
     * Defaults: message shown, dialog not cancelable by back press or outside touch.
     */
    class Builder(private val context: Context) {
        private var message: String? = null

        /**
         * 是否显示提示消息
         */
        private var isShowMessage = true

        /**
         * 是否点击外部可取消
         */
        private var isCancelOutside = false

        /**
         * @param message 设置提示消息
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * @param isShowMessage 是否显示消息默认true是，true=显示提示文本内容，false=隐藏提示文本内容
         */
        fun setShowMessage(isShowMessage: Boolean): Builder {
            this.isShowMessage = isShowMessage
            return this
        }

        /**
         * 用户点击返回按钮是否可取消 true=是可取消，false=不可取消
         */
        private var isCancelable = false

        fun setCancelable(isCancelable: Boolean): Builder {
            this.isCancelable = isCancelable
            return this
        }

        fun setCancelOutside(isCancelOutside: Boolean): Builder {
            this.isCancelOutside = isCancelOutside
            return this
        }

        fun create(): ViewLoadingDialog {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialog_view_loading, null)
            val loadingDialog = ViewLoadingDialog(context, R.style.LoadingDialogStyle)
            val msgText = view.findViewById<TextView>(R.id.tv_dialog_tip)
            if (isShowMessage) {
                // If setMessage was never called, message is null and the tip shows no text.
                msgText.text = message
            } else {
                msgText.visibility = View.GONE
            }
            loadingDialog.setContentView(view)
            loadingDialog.setCancelable(isCancelable)
            loadingDialog.setCanceledOnTouchOutside(isCancelOutside)
            return loadingDialog
        }
    }
}
