/*
 * Collects a new password twice and passes it to the host through the confirm callback once both
 * entries match and are at least six characters; the back link calls preview instead. Two text
 * watchers keep the confirm button enabled only while both fields are non-empty. Both callbacks
 * are nullable and set by the host, so while they are unset the clicks do nothing.
 */
package com.valmetia.gaochi.ui.login.reset

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.ui.xtoast

/**
 * 忘记密码后新密码
 */
class NewPasswordFragment : BaseFragment() {
    private val etPassword: EditText by inject(R.id.et_password)
    private val etPasswordRepeat: EditText by inject(R.id.et_password_repeat)
    private val btnConfirm: Button by inject(R.id.btn_confirm)
    private val tvLastStep:TextView by inject(R.id.tv_last_step)

    var preview : (() -> Unit)? =null
    var confirm: ((String) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_new_password
    }

    override fun initData() {
        // Starts disabled because both fields begin empty and the watchers only run on edits.
        btnConfirm.isEnabled = false
        tvLastStep.setOnClickListener{
            preview?.invoke()
        }
        etPassword.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Re-checks the other field too, so clearing either one disables the button again.
                btnConfirm.isEnabled = s!!.toString().isNotEmpty() && etPasswordRepeat.text.isNotEmpty()
            }
        })
        etPasswordRepeat.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                btnConfirm.isEnabled = s!!.toString().isNotEmpty() && etPassword.text.isNotEmpty()
            }
        })
        btnConfirm.setOnClickListener {
            val pwd1 = etPassword.text.toString()
            val pwd2 = etPasswordRepeat.text.toString()
            // Mismatch is checked before length: "abc" in both fields passes this check and is
            // then rejected because 3 < 6, while "abcdef" against "abcdeg" fails here first.
            if(pwd1 != pwd2){
                xtoast("两次输入的密码不一致")
                return@setOnClickListener
            }
            if(pwd1.length < 6){
                xtoast("密码长度不得小于6")
                return@setOnClickListener
            }
            confirm?.invoke(pwd1)
        }
    }
}
