/*
 * Runs the login screen, which has two modes: phone number plus SMS captcha, or username plus
 * password. The toggle link switches the visible fields. Text watchers enable the login button
 * only when the active mode's fields are complete. A click sends the request to UserViewModel, and
 * the userLiveDate observer opens SetPasswordActivity or MainActivity. A main-looper Handler
 * drives a 60-second countdown on the send-captcha link; leaving captcha mode and onDestroy clear
 * it. onResume may show an update dialog, and a protocol dialog appears while the stored
 * "is_agreement" flag is still true.
 */
package com.valmetia.gaochi.ui.login

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.AfterTextWatcher
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.DefaultTextWatcher
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.Version
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.login.reset.ForgetPasswordActivity
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.xtoast
import kotlin.system.exitProcess

class LoginActivity : BaseActivity() {
    /**
     * Starts at creation time, so a back press within two seconds of opening the screen already
     * exits the process.
     */
    private var mExitTime: Long = System.currentTimeMillis()
    private val updateViewModel: UpdateViewModel by viewModels(factoryProducer = { ViewModelFactory })
    private val userViewMode: UserViewModel by viewModels(factoryProducer = { ViewModelFactory })
    private val etUsername: EditText by inject(R.id.et_username)
    internal val etPhone: EditText by inject(R.id.et_phone)
    private val etPassword: EditText by inject(R.id.et_password)
    private val btnLogin: Button by inject(R.id.btn_login)
    private val tvForgetPassword: TextView by inject(R.id.tv_forget_password)

    private val tvToggleLoginType: TextView by inject(R.id.tv_toggle_login_type)
    private val etCaptcha: EditText by inject(R.id.et_captcha)
    internal val tvSendCaptcha: TextView by inject(R.id.tv_send_captcha)
    /**
     * onInitView calls toggleLoginType once, which flips this starting value, so the screen
     * actually opens in password mode.
     */
    private var isLoginByCode:Boolean = true
    
    /**
     * Seconds left in the captcha countdown; the handler lowers it and the send and toggle paths
     * set it back to 60.
     */
    internal var leftTime = 60
    internal val handler: Handler by lazy {
        Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                // Each tick lowers the count first: 60 becomes 59 one second after sending, and so
                // on. At 0 the label still reads "(0)"; the next tick reaches -1, restores the
                // plain label and posts nothing more, so the chain stops.
                leftTime--
                if (leftTime >= 0) {
                    tvSendCaptcha.text = "重新发送($leftTime)"
                    handler.sendEmptyMessageDelayed(0, 1000)
                } else {
                    tvSendCaptcha.text = "发送验证码"
                }
                return true
            }
        })
    }

    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = true
    }

    override fun getLayoutId() = R.layout.activity_login_new

    override fun onInitView() {
        super.onInitView()
        // The non-null assertion requires the base class to have created immersionBar before this
        // point; otherwise this line throws.
        immersionBar!!.fitsSystemWindows(false)
            .statusBarColor(R.color.transparent, R.color.transparent, 1f)
            .keyboardEnable(true)
            .init()
        // Stays disabled until a watcher finds the active mode's fields filled.
        btnLogin.isEnabled = false
        mTitle?.hide()

        etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // The username and password watchers each check both fields, so the button state
                // is right whichever field is typed last.
                btnLogin.isEnabled = editable.toString().isNotEmpty() && etPassword.text.toString().isNotEmpty()
            }
        })

        etPhone.addTextChangedListener(DefaultTextWatcher(after = object : AfterTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Throws if the editable is ever null.
                val content = s!!.toString()
                // Compares the raw phone text against exactly 11 characters, without trimming.
                btnLogin.isEnabled = etCaptcha.text.toString().isNotEmpty() && content.length == 11
            }
        }))

        etPassword.addTextChangedListener(DefaultTextWatcher(after = object : AfterTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val content = s!!.toString()
                btnLogin.isEnabled = content.trim().isNotEmpty() && etUsername.text.toString().trim().isNotEmpty()
            }
        }))

        etCaptcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                btnLogin.isEnabled = editable.toString().isNotEmpty() && etPhone.text.toString().length == 11
            }
        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The loading dialog is dismissed only by the userLiveDate observer below.
                loading.show("登录中...")
                if (isLoginByCode) {
                    userViewMode.loginByCaptcha(etPhone.text.toString().trim(), etCaptcha.text.toString())
                } else {
                    userViewMode.login(etUsername.text.toString().trim(), etPassword.text.toString().trim())
                }
            }
        })

        // A null user only dismisses the loading dialog, leaving the form in place. A user saves
        // the login time, then opens the password-setup screen on first login or the main screen
        // otherwise. finish() removes this screen so back does not return to it.
        userViewMode.userLiveDate.observe(this, object : Observer<User> {
            override fun onChanged(user: User?) {
                loading.dismiss()
                user?.let {
                    DataProvider.putLong("last_login_time", System.currentTimeMillis())
                    if (it.isFirstLogin()) {
                        startActivity(Intent(this@LoginActivity, SetPasswordActivity::class.java))
                    } else {
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    }
                    finish()
                }
            }
        })

        tvForgetPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@LoginActivity, ForgetPasswordActivity::class.java))
            }
        })

        tvSendCaptcha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Unlike the watchers, this check trims the phone text before requiring 11
                // characters.
                if (etPhone.text.trim().length != 11) {
                    xtoast("请输入有效的电话号码")
                    return
                }

                // On success the countdown restarts. On failure, the second element of the pair
                // passed to fail is shown as a toast.
                userViewMode.sendCaptcha(etPhone.text.trim().toString())
                    .then {
                        xtoast("验证码已发送")

                        // Pending ticks are removed before reposting; otherwise two chains would
                        // run and the count would drop twice a second.
                        handler.removeMessages(0)
                        leftTime = 60
                        tvSendCaptcha.text = "重新发送($leftTime)"
                        handler.sendEmptyMessageDelayed(0, 1000)
                    }.fail {
                        xtoast(it.second)
                    }
                
            }
        })

        tvToggleLoginType.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                toggleLoginType()
            }
        })
        // This first flip sets the initial field visibility and button state.
        toggleLoginType()


        // Defaults to true, so the dialog appears until the user taps agree, which stores false.
        // Tapping the negative button closes the screen.
        val isAgree = DataProvider.getBoolean("is_agreement",true)
        if (isAgree) {
            DialogFactory.protocol()
                .setNegativeButton("暂不使用", DialogInterface.OnClickListener { _, _ ->
                finish()
                })
                .setPositiveButton("同意", DialogInterface.OnClickListener { dialog, _ ->
                DataProvider.putBoolean("is_agreement",false)
                    // Agreeing stores false first, so this dialog does not appear on later
                    // launches.
                    dialog.dismiss()
                })
                .show(supportFragmentManager, "alert")
        }
    }

    /**
     * Flips the mode and shows only that mode's views, then recomputes the button state from the
     * fields now in use.
     */
    private fun toggleLoginType() {
        isLoginByCode = !isLoginByCode

        if (isLoginByCode) {
            tvToggleLoginType.setText(R.string.login_by_password)

            etPassword.hide()
            etPhone.show()
            etUsername.hide()
            etCaptcha.show()
            tvSendCaptcha.show()
            tvForgetPassword.hide()
            // Brings up the phone keypad for the number field.
            etPhone.inputType = InputType.TYPE_CLASS_PHONE
            btnLogin.isEnabled = etCaptcha.text.toString().isNotEmpty() && etPhone.text.toString().length == 11
        } else {
            tvToggleLoginType.setText(R.string.login_by_captcha)

            etPassword.show()
            etPhone.hide()
            etUsername.show()
            etCaptcha.hide()
            tvSendCaptcha.hide()
            tvForgetPassword.show()
            // Leaving captcha mode stops the countdown and restores the label and the 60-second
            // count.
            handler.removeMessages(0)
            tvSendCaptcha.text = "发送验证码"
            leftTime = 60
            btnLogin.isEnabled = etPassword.text.toString().isNotEmpty() && etUsername.text.toString().isNotEmpty()
        }
    }


    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the version request repeats each time the screen returns to the
        // foreground.
        updateViewModel.getVersion(packageManager.getPackageInfo(packageName, 0).versionName)
            .observe(this, object : Observer<Version> {
                override fun onChanged(version: Version?) {
                    // The dialog is skipped when no version arrived or needShow() returns false.
                    if (version == null || !updateViewModel.needShow()) return

                    DialogFactory.update()
                        .setContent(version.version_note)
                        .setPositiveButton("", DialogInterface.OnClickListener { dialog, _ ->
                            val intent = Intent()
                            // Opens version_url with whatever app handles an ACTION_VIEW intent
                            // for that URI.
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse(version.version_url)
                            startActivity(intent)

                            dialog.dismiss()
                        })
                        .isForce(version.version_type == "3")
                        .show(supportFragmentManager, "update")

                    // Recorded after showing; needShow() is checked again before any later
                    // showing.
                    updateViewModel.isShow = true
                }
            })
    }

    override fun onInitData() {
        super.onInitData()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms kills the process. Otherwise the code shows a
            // hint and records the time, so presses more than two seconds apart never exit.
            if (System.currentTimeMillis() - mExitTime <= 2000) {
                exitProcess(0)
            } else {
                xtoast("再按一次退出程序")
                mExitTime = System.currentTimeMillis()
            }
            // Returns false after handling back, which bypasses super.onKeyDown, so the activity
            // is not finished by the default back handling.
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending ticks so the callback does not update the label after the activity is
        // destroyed.
        handler.removeMessages(0)
    }
}
