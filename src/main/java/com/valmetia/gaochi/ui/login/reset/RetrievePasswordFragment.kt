/*
 * Drives the first step of a password reset: the user enters a phone number and an SMS captcha,
 * then taps next. The next button is enabled only while the phone text is exactly 11 characters
 * and the captcha text is exactly 5. Tapping the send label asks UserViewModel to send a captcha.
 * On success it starts a 60-second resend countdown, which a main-looper Handler drives by
 * re-posting message 0 to itself.
 */
package com.valmetia.gaochi.ui.login.reset

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.xtoast

class RetrievePasswordFragment : BaseFragment() {

    /**
     * The host sets this; while it is null, tapping next does nothing.
     */
    var next: ((phone: String, captcha: String) -> Unit)? = null

    private val userViewMode: UserViewModel by viewModels { ViewModelFactory }

    private val etPhone: EditText by inject(R.id.et_phone)
    private val etCaptcha: EditText by inject(R.id.et_captcha)
    private val tvSendCaptcha: TextView by inject(R.id.tv_send_captcha)
    private val btnNext: Button by inject(R.id.btn_next)

    /**
     * Seconds left in the resend countdown, reset to 60 on each successful send.
     */
    private var leftTime = 60
    private val handler: Handler by lazy {
        // Each message decrements leftTime and posts itself again one second later while the value
        // is still at least zero. Starting from 60, the label counts 59 down to 0, and one further
        // tick restores the send text.
        Handler(Looper.getMainLooper()) {
            if (--leftTime >= 0) {
                tvSendCaptcha.text = "重新发送($leftTime)"
                handler.sendEmptyMessageDelayed(0, 1000)
            } else {
                tvSendCaptcha.text = "发送验证码"
            }
            true
        }
    }

    override fun getLayoutId() = R.layout.fragment_retrieve_password

    override fun initData() {
        // 设置手机号码输入
        btnNext.isEnabled = false
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Both watchers count untrimmed text, whereas the click handlers trim, so surrounding
            // spaces change the enabled state here.
            override fun afterTextChanged(editable: Editable?) {
                btnNext.isEnabled =
                    editable!!.toString().length == 11 && etCaptcha.text.toString().length == 5
            }
        })
        // 设置验证码输入
        etCaptcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                btnNext.isEnabled =
                    editable!!.toString().length == 5 && etPhone.text.toString().length == 11
            }
        })

        // 下一步按钮
        btnNext.setOnClickListener {
            next?.invoke(etPhone.text.toString().trim(), etCaptcha.text.toString().trim())
        }
        // 发送短信验证码
        tvSendCaptcha.setOnClickListener {
            if (etPhone.text.trim().length != 11) {
                xtoast("请输入有效的电话号码");return@setOnClickListener
            }
            userViewMode.sendCaptcha(etPhone.text.trim().toString())
                .then {
                    xtoast("验证码已发送")
                    // Clearing pending messages before restarting keeps a repeated successful send
                    // from running two overlapping countdowns.
                    handler.removeMessages(0)
                    leftTime = 60
                    tvSendCaptcha.text = "重新发送($leftTime)"
                    handler.sendEmptyMessageDelayed(0, 1000)
                }.fail {
                    // The failure value's second element is shown as the message.
                    xtoast(it.second)
                }
        }
    }
}
