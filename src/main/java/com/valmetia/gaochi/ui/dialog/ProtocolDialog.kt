/*
 * Shows the user agreement and privacy policy notice. Its text is built in code, and two bracketed
 * titles are colored and made tappable; each opens a web page in BaseWebViewActivity. Confirm and
 * cancel clicks are passed to the base dialog's positive and negative listeners, as in
 * AlertDialog.
 */
package com.valmetia.gaochi.ui.dialog

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.dialog.BaseCommonDialog
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.ServerConfig
import com.valmetia.gaochi.ui.web.BaseWebViewActivity

/**
 * 用户协议和隐私政策弹窗
 */
class ProtocolDialog : BaseCommonDialog<ProtocolDialog>() {

    private val tvTitle by inject<TextView>(R.id.tv_dialog_title)
    private val tvMsgContent by inject<TextView>(R.id.tv_msg_content)
    private val tvConfirm by inject<TextView>(R.id.tv_confirm)
    private val tvCancel by inject<TextView>(R.id.tv_cancel)

    override fun getLayoutId(): Int = R.layout.dialog_protocol

    override fun onBindView(root: View) {
        super.onBindView(root)
        // The title is fixed here and not read from arguments.
        tvTitle.text = "用户协议和隐私政策"

        val textStr =
            "本软件尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本软件会按照本隐私权政策的规定使用和披露您的个人信息。但本软件将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，本软件不会将这些信息对外披露或向第三方提供。本软件会不时更新本隐私权政策。您在同意本软件《服务使用协议》之时，即视为您已经同意本《隐私权政策》全部内容。本隐私权政策属于本软件服务使用协议不可分割的一部分。"
        val textSpannable = SpannableString(textStr)
        val str1 = "《服务使用协议》"
        // indexOf finds the first occurrence, and the range includes the book-title brackets. This
        // title is 8 characters long, so endValue1 is startValue1 + 8.
        val startValue1 = textStr.indexOf(str1)
        val endValue1 = startValue1 + str1.length
        textSpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#2e79ff")),
            startValue1,
            endValue1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val str2 = "《隐私权政策》"
        // The text without brackets appears earlier in the sentence, so matching the bracketed
        // form picks the final mention. This title is 7 characters long.
        val startValue2 = textStr.indexOf(str2)
        val endValue2 = startValue2 + str2.length
        textSpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#2e79ff")),
            startValue2,
            endValue2,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // This clickable span covers the same range as the first color span. A tap opens the web
        // page with id=2 under ServerConfig.baseUrl and passes the page title as h5_title.
        textSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Bundle().run {
                    putString("linker", "${ServerConfig.baseUrl}/h5/#/about?id=2")
                    putString("h5_title", "服务使用协议")
                    // activity!! throws if the dialog is no longer attached to an activity when
                    // the link is tapped.
                    val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                    intent.putExtras(this)
                    startActivity(intent)
                }

            }
        }, startValue1, endValue1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The privacy link works the same way with id=3.
        textSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Bundle().run {
                    putString("linker", "${ServerConfig.baseUrl}/h5/#/about?id=3")
                    putString("h5_title", "隐私权政策")
                    val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                    intent.putExtras(this)
                    startActivity(intent)
                }
            }
        }, startValue2, endValue2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvMsgContent.text = textSpannable
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        tvMsgContent.movementMethod = LinkMovementMethod.getInstance()

        // The buttons do not dismiss the dialog themselves; any closing is left to the listeners.
        tvConfirm.setOnClickListener { onPositiveClickListener?.onClick(dialog, 0) }
        tvCancel.setOnClickListener { onNegativeClickListener?.onClick(dialog, 0) }
    }

}
