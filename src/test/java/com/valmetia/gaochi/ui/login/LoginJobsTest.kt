/*
 * Drives the app from its first launch through the agreement prompt, password and captcha login,
 * first and forgotten passwords, the advert screen and the update prompt. Each test owns one
 * AppDriver. It opens the app with start, startOnLogin, open or restart. It then alternates
 * actions such as tap, type and login with runUntil, which waits on a condition about the top
 * activity and returns that activity. Results are read from views, app.toast(), the intents in
 * app.started and UserLiveData.
 */
package com.valmetia.gaochi.ui.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.ktx.md5
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.login.reset.ForgetPasswordActivity
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start and the login screens, run from SplashActivity against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * JUnit makes a new instance for each test method, so each test has a driver of its own.
     */
    private val app = AppDriver()

    /**
     * Runs after each test, failed or not, so the driver is finished before the next test starts.
     */
    @After
    fun finish() = app.finish()

    @Test
    fun theAgreementIsAskedAtEachStartUntilAccepted() {
        // The first launch must reach LoginActivity with 同意 showing, which is the agreement
        // prompt.
        app.start { it is LoginActivity && "同意" in app.texts() }
        // Declining must finish the screen instead of going on to the login form.
        app.tap(R.id.tv_cancel)
        assertTrue(app.top.isFinishing)
        // After startOnLogin, the restart must land on LoginActivity with 同意 gone, so the prompt
        // does not come back once passed.
        app.startOnLogin()
        app.restart(Duration.ofSeconds(1)) { it is LoginActivity }
        assertFalse("同意" in app.texts())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps as on a device
    fun theAgreementCanBeAcceptedOnASmallScreen() {
        app.start { it is LoginActivity && "同意" in app.texts() }
        val agree = app.view<View>(R.id.tv_confirm)
        // getLocationInWindow fills the array with x then y. The button's bottom, y plus height,
        // must lie within the root view. For example, a top of 700 and a height of 48 pass only if
        // the root is at least 748 tall.
        val at = IntArray(2).also { agree.getLocationInWindow(it) }
        assertTrue("同意 at ${at[1]}-${at[1] + agree.height} in ${agree.rootView.height}", at[1] + agree.height <= agree.rootView.height)
    }

    @Test
    fun passwordLoginNeedsBothFieldsShowsTheServersRefusalAndOpensTheMainScreen() {
        app.startOnLogin()
        val button = app.view<View>(R.id.btn_login)
        // Only the user name is filled, so login must stay disabled because both fields are
        // needed.
        app.type(R.id.et_username, "zhangwei")
        assertFalse(button.isEnabled)
        // A wrong password must keep LoginActivity on top, show the server's refusal as the toast
        // and leave the button enabled for another try.
        app.login("zhangwei", "12345") { app.toast() == "用户名或密码错误" }
        assertTrue(app.top is LoginActivity && button.isEnabled)
        app.login("zhangwei", "123456") { it is MainActivity }
        assertEquals("101", UserLiveData.get().value!!.id)
    }

    @Test
    fun captchaLoginCountsDownAndOpensTheMainScreen() {
        app.startOnLogin()
        app.tap(R.id.tv_toggle_login_type)
        assertEquals("密码登录", app.view<TextView>(R.id.tv_toggle_login_type).text)
        app.type(R.id.et_phone, "13800000101")
        app.tap(R.id.tv_send_captcha)
        val code = app.captcha("13800000101")
        val send = app.view<TextView>(R.id.tv_send_captcha)
        // The label starts at 60 and must read 59 within the one second given to the next wait,
        // which is one tick per second.
        app.runUntil { send.text == "重新发送(60)" }
        app.runUntil(Duration.ofSeconds(1)) { send.text == "重新发送(59)" }
        assertFalse(app.view<View>(R.id.btn_login).isEnabled)
        app.type(R.id.et_captcha, code)
        app.tap(R.id.btn_login)
        app.runUntil { it is MainActivity }
    }

    @Test
    fun aFirstLoginSetsThePasswordThatThenLogsIn() {
        app.startOnLogin()
        // lina's first login is sent to SetPasswordActivity instead of the main screen.
        app.login("lina", "123456") { it is SetPasswordActivity }
        app.type(R.id.et_password, "abcdef")
        app.type(R.id.et_password_repeat, "abcdeg")
        app.tap(R.id.btn_confirm)
        assertEquals("两次输入的密码不一致", app.toast())
        app.type(R.id.et_password_repeat, "abcdef")
        app.tap(R.id.btn_confirm)
        app.runUntil { it is MainActivity && app.view<RecyclerView>(R.id.refresh_recycler).childCount > 0 }
        // Logging out through UserViewModel must return the app to login. There abcdef now logs
        // in, which shows the server kept the new password.
        ViewModelFactory.create(UserViewModel::class.java).logout()
        app.runUntil { it is LoginActivity }
        app.login("lina", "abcdef") { it is MainActivity }
    }

    @Test
    fun setPasswordSkipsToTheMainScreenOrStepsBackLoggingOut() {
        app.startOnLogin()
        app.login("lina", "123456") { it is SetPasswordActivity }
        app.tap(R.id.tv_last_step)
        // Stepping back must both finish the screen and clear the login.
        app.runUntil { it.isFinishing && !UserLiveData.isLogin() }
        app.restart(Duration.ofSeconds(1)) { it is LoginActivity }
        // No password was set, so the same login reaches SetPasswordActivity again, and skip goes
        // on to the main screen.
        app.login("lina", "123456") { it is SetPasswordActivity }
        app.tap(R.id.tv_skip)
        app.runUntil { it is MainActivity }
    }

    @Test
    fun forgotPasswordVerifiesByCaptchaAndSetsANewPassword() {
        app.startOnLogin()
        app.tap(R.id.tv_forget_password)
        app.runUntil { it is ForgetPasswordActivity }
        app.type(R.id.et_phone, "13800000101")
        app.tap(R.id.tv_send_captcha)
        app.type(R.id.et_captcha, app.captcha("13800000101"))
        app.tap(R.id.btn_next)
        app.runUntil { app.view<View>(R.id.btn_confirm).isShown }
        app.type(R.id.et_password, "54321")
        app.type(R.id.et_password_repeat, "54321")
        app.tap(R.id.btn_confirm)
        // Five characters are refused by the 6-character minimum, and 654321 is accepted below.
        assertEquals("密码长度不得小于6", app.toast())
        app.type(R.id.et_password, "654321")
        app.type(R.id.et_password_repeat, "654321")
        app.tap(R.id.btn_confirm)
        app.runUntil { it is MainActivity && app.view<RecyclerView>(R.id.refresh_recycler).childCount > 0 }
        assertEquals("密码修改成功", app.toast())
        ViewModelFactory.create(UserViewModel::class.java).logout()
        app.runUntil { it is LoginActivity }
        // zhangwei now logs in with the new password.
        app.login("zhangwei", "654321") { it is MainActivity }
    }

    @Test
    fun theForgotPasswordScreenRecreatedHoldsItsTwoStepsAndStillVerifiesByCaptcha() {
        app.startOnLogin()
        app.tap(R.id.tv_forget_password)
        val first = app.runUntil { it is ForgetPasswordActivity }
        // recreate makes a new activity instance, and waiting for a top that is not the old one
        // picks up the new screen.
        first.recreate()
        val screen = app.runUntil { it !== first } as ForgetPasswordActivity
        // Exactly two fragments must sit in fl_content; more would mean steps were added again on
        // top of the restored ones.
        assertEquals(2, screen.supportFragmentManager.fragments.count { it.id == R.id.fl_content })
        app.type(R.id.et_phone, "13800000101")
        app.tap(R.id.tv_send_captcha)
        app.type(R.id.et_captcha, app.captcha("13800000101"))
        app.tap(R.id.btn_next)
        app.runUntil { app.view<View>(R.id.btn_confirm).isShown }
    }

    @Test
    fun aCaptchaSentAgainDuringTheCountdownRestartsItAtOneTickPerSecond() {
        // Sends, lets the countdown reach 59, sends again and waits for 60. It then moves the main
        // looper exactly one second and returns the label, which must read 59. A second countdown
        // left running would tick more than once in that second.
        val sentAgainASecondAgo = {
            app.type(R.id.et_phone, "13800000101")
            val send = app.view<TextView>(R.id.tv_send_captcha)
            app.tap(R.id.tv_send_captcha)
            app.runUntil { send.text == "重新发送(60)" }
            app.runUntil(Duration.ofSeconds(1)) { send.text == "重新发送(59)" }
            app.tap(R.id.tv_send_captcha)
            app.runUntil { send.text == "重新发送(60)" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            send.text.toString()
        }
        app.startOnLogin()
        app.tap(R.id.tv_forget_password)
        app.runUntil { it is ForgetPasswordActivity }
        // Checked first on the reset screen, then on the login screen's captcha form.
        assertEquals("重新发送(59)", sentAgainASecondAgo())
        app.tap(R.id.iv_finish)
        app.runUntil { it is LoginActivity }
        app.tap(R.id.tv_toggle_login_type)
        assertEquals("重新发送(59)", sentAgainASecondAgo())
    }

    @Test
    fun aCachedAdvertCountsDownSkipsAndOpensItsLink() {
        app.startOnLogin()
        // The advert image is cached in the download directory under the md5 of its server path,
        // and the restarts below rely on that copy.
        app.runUntil { File(DirContext.getDownloadDir(), "uploads/advert/office-advert.png".md5()).exists() }
        // The countdown starts at 5s and must reach 4s within one second.
        app.restart { it is AdActivity && "5s" in app.texts() }
        app.runUntil(Duration.ofSeconds(1)) { "4s" in app.texts() }
        app.tap(R.id.cl_skip)
        app.runUntil { it is LoginActivity }
        app.restart { it is AdActivity }
        app.tap(R.id.fl_content)
        app.runUntil { it is BaseWebViewActivity }
        // The last two starts are the login screen, then the web page, so the advert link opens on
        // top of the login screen.
        val (login, web) = app.started.takeLast(2)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("高驰移动办公" to "${AppDriver.base}/h5/advert", web.getStringExtra("h5_title") to web.getStringExtra("linker"))
    }

    @Test
    fun backOnTheDefaultSplashWithoutACachedAdvertOpensNoScreenLater() {
        app.open(Intent(app.app, AdActivity::class.java))
        app.runUntil { it is AdActivity }.onBackPressed()
        app.close() // Android destroys the finished screen
        // Three seconds of looper time let any start the screen had delayed come due; none may
        // have been issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app.app).nextStartedActivity)
    }

    @Test
    fun theLoginAndMainScreensOfferTheForcedUpdate() {
        // An installed 1.0.0 is older than the offered 1.2.0 APK, so the forced update is shown.
        shadowOf(app.app.packageManager).getInternalMutablePackageInfo(app.app.packageName).versionName = "1.0.0"
        app.startOnLogin()
        app.runUntil { "新增公文办理与系统消息分类。" in app.texts() }
        app.tap(R.id.btn_update)
        app.runUntil { app.started.last().action == Intent.ACTION_VIEW }
        assertEquals("${AppDriver.base}/download/gaochi-1.2.0.apk", app.started.last().dataString)
        // The main screen must offer the same update notes after login.
        app.login("zhangwei", "123456") { it is MainActivity && "新增公文办理与系统消息分类。" in app.texts() }
    }
}
