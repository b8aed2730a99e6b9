/*
 * Runs the screen where a user picks a password by typing it twice. Two text watchers keep the
 * confirm button enabled only while both fields hold non-blank text. On click, the trimmed entries
 * must match before the user view model's setPassword is called; on success the activity opens
 * MainActivity and finishes, and on failure it shows a toast. Skip opens MainActivity directly,
 * while the last-step link logs out and then closes this screen.
 */
package com.valmetia.gaochi.ui.login

import android.content.Intent
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.viewModels

import com.common.ktx.isNotEmpty
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.AfterTextWatcher
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.DefaultTextWatcher
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.xtoast

class SetPasswordActivity : BaseActivity() {

    private val etPassword by inject<EditText>(R.id.et_password)
    private val etPasswordRepeat by inject<EditText>(R.id.et_password_repeat)
    private val btnSet by inject<Button>(R.id.btn_confirm)
    private val btnSkip by inject<View>(R.id.tv_skip)
    private val tvLastStep by inject<TextView>(R.id.tv_last_step)

    private val userViewMode: UserViewModel by viewModels { ViewModelFactory }

    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = false
        shouldInitImmersionBar = false
    }

    override
    fun onInitView() {
        super.onInitView()
        // Watchers fire only on text changes, so the button must start disabled or it would be
        // clickable with both fields empty.
        btnSet.isEnabled = false

        btnSkip.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        etPassword.addTextChangedListener(
            DefaultTextWatcher(
                after = object : AfterTextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Both watchers apply one rule: enabled only when this field and the other
                        // are non-blank after trimming, e.g. "  " plus "abc" stays disabled.
                        if (s!!.toString().trim().isEmpty()) {
                            btnSet.isEnabled = false
                        } else {
                            btnSet.isEnabled = etPasswordRepeat.text.toString().trim().isNotEmpty()
                        }
                    }
                }
            )
        )
        etPasswordRepeat.addTextChangedListener(
            DefaultTextWatcher(
                after = object : AfterTextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (s!!.toString().trim().isEmpty()) {
                            btnSet.isEnabled = false
                        } else {
                            btnSet.isEnabled = etPassword.text.toString().trim().isNotEmpty()
                        }
                    }
                }
            )
        )
        btnSet.setOnClickListener {
            val password = etPassword.text.toString().trim()
            val repeat = etPasswordRepeat.text.toString().trim()

            // Trimmed values are compared, so "abc " matches "abc"; enabling the button never
            // checked equality, so it is checked here.
            if (password != repeat) {
                xtoast("两次输入的密码不一致")
                return@setOnClickListener
            }

            userViewMode.setPassword(password)
                .then {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }.fail { xtoast(it.second) }
        }
        tvLastStep.setOnClickListener {
            // Logs out before finishing, so leaving this way does not set a password.
            userViewMode.logout()
            finish()
        }

    }

    override fun getLayoutId() = R.layout.content_set_password
}
