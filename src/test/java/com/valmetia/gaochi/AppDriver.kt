package com.valmetia.gaochi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valmetia.gaochi.network.RetrofitClient
import com.valmetia.gaochi.ui.login.LoginActivity
import com.valmetia.gaochi.ui.login.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Runs the app as Android would under Robolectric, against the office stand-in: a fresh process
 * (no view models, nobody logged in, permissions granted), SplashActivity, then each activity a
 * screen starts, launched with the intent it was started with; a screen that finished is destroyed
 * and the one below it comes back.
 */
class AppDriver {
    /**
     * Shared by every AppDriver in the JVM: the handler is added once, so each driver clears the
     * log instead of adding another.
     */
    companion object {
        val base: String get() = OfficeStandIn.base
        /** What the stand-in logged: the SMS it sent and the requests it served. */
        val log = mutableListOf<String>()

        init {
            // FINE so the server's fine-level records reach the handler; the inherited level would
            // drop them.
            Logger.getLogger("standin.office").apply {
                level = Level.FINE
                addHandler(object : Handler() {
                    // Records arrive on the server's threads; every read and write of log holds
                    // its lock.
                    override fun publish(record: LogRecord) { synchronized(log) { log += record.message } }
                    override fun flush() {}
                    override fun close() {}
                })
            }
        }
    }

    val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /** Every intent a screen or the receiver started, in order. */
    val started = mutableListOf<Intent>()
    /**
     * Throws if no screen is open; runUntil never removes the last one.
     */
    val top: Activity get() = screens.last().get()

    init {
        // Resets the server and the process state first, so logged() and captcha() see only this
        // driver's run.
        OfficeStandIn.fresh()
        synchronized(log) { log.clear() }
        // Android reports the current default network to a callback as it is registered
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Callbacks the application registered at start hear of the default network here, as
        // Android would tell them on registration.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // Granted up front so no permission request stops a run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
    }

    /** Starts the app from its launcher screen and runs it until done holds for the screen on top. */
    fun start(done: (Activity) -> Boolean): Activity {
        open(Intent(app, SplashActivity::class.java))
        return runUntil(done = done)
    }

    /** Ends the app's screens once the server's answers are in (a test's last step: nothing stays). */
    fun close() {
        val calls = RetrofitClient.instance.client.dispatcher()
        // At most 10 seconds; the screens are closed after that either way.
        val end = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle() // an answer may ask the next question
        } while ((calls.runningCallsCount() + calls.queuedCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle)
            && System.currentTimeMillis() < end)
        // Destroyed top first, the reverse of the order they were opened.
        screens.reversed().forEach { it.pause().stop().destroy() }
        screens.clear()
    }

    /** A test's last step: nothing stays open or logged in for the tests after it. */
    fun finish() {
        close()
        OfficeStandIn.forget()
    }

    /** Ends the app's process (its screens and view models), starts it again and runs it by step. */
    fun restart(step: Duration = Duration.ZERO, done: (Activity) -> Boolean): Activity {
        close()
        // A new process only: unlike fresh(), the server keeps its data and the app keeps its
        // address.
        OfficeStandIn.freshProcess()
        open(Intent(app, SplashActivity::class.java))
        return runUntil(step, done)
    }

    /** Starts the app and accepts the agreement of the first run: the login screen. */
    fun startOnLogin(): Activity {
        // Waits for the login screen with the agreement dialog's "同意" text showing, then confirms
        // it.
        start { it is LoginActivity && "同意" in texts() }
        tap(R.id.tv_confirm)
        return top
    }

    /** Logs in on the login screen by user name and password, and runs until done. */
    fun login(name: String, password: String, done: (Activity) -> Boolean): Activity {
        type(R.id.et_username, name)
        type(R.id.et_password, password)
        tap(R.id.btn_login)
        return runUntil(done = done)
    }

    /** Idles the main looper (and its clock by step), opening each started activity, until done(top). */
    fun runUntil(step: Duration = Duration.ZERO, done: (Activity) -> Boolean): Activity {
        // 15 seconds; the check below fails with the top screen's texts after that.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // With a zero step only due tasks run; a step moves the clock so delayed ones, like a
            // splash timer, run too.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // Robolectric hands the started intents back last first
            val next = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            if (next.isNotEmpty()) {
                // Intents without a component are recorded in started but not opened.
                next.forEach { started += it; if (it.component != null) open(it) }
                // Rechecks with the new top before done is asked.
                continue
            }
            // A finished screen is destroyed and the one below restarted; the last screen is never
            // removed, so top always exists.
            if (top.isFinishing && screens.size > 1) {
                screens.removeAt(screens.size - 1).pause().stop().destroy()
                screens.last().restart().resume()
                continue
            }
            if (done(top)) return top
            check(System.currentTimeMillis() < end) { "still on ${top.javaClass.simpleName}: ${texts(top)}" }
            Thread.sleep(10)
        }
    }

    fun open(intent: Intent) {
        // The screen below is stopped; one that already finished is destroyed and dropped instead
        // of kept.
        screens.lastOrNull()?.let { if (it.get().isFinishing) screens.remove(it.pause().stop().destroy()) else it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        screens += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** The view of this id on a showing dialog, else on the screen on top. */
    fun <T : View> view(id: Int): T =
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.findViewById<T>(id) } + top.findViewById<T>(id)).first()

    fun type(id: Int, text: String) = view<TextView>(id).setText(text)

    fun tap(id: Int) = view<View>(id).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Whether the stand-in logged a line holding all these parts (a request: path and field names). */
    fun logged(vararg parts: String) = synchronized(log) { log.any { line -> parts.all { it in line } } }

    /** The SMS code the stand-in sent to phone. */
    fun captcha(phone: String): String {
        // Waits until the server logged an SMS for this phone.
        runUntil { synchronized(log) { log.any { phone in it && "验证码" in it } } }
        // last() takes the newest code when several were sent to the same phone.
        return synchronized(log) { Regex("$phone: 验证码 (\\d+)").findAll(log.joinToString("\n")).last().groupValues[1] }
    }

    /** The texts the user sees on the screen (and on a dialog over it), top to bottom. */
    fun texts(activity: Activity = top): List<String> {
        // The activity's decor view, then the decor view of every dialog still showing.
        val roots = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return roots.flatMap { collect(it) }
    }

    private fun collect(v: View): List<String> = when {
        // isShown also hides views under a hidden parent.
        !v.isShown -> emptyList()
        // Blank texts are left out.
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
        else -> emptyList()
    }
}
