package com.valmetia.gaochi.ui.mine

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.RetrofitClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.office.OfficeServer

/** The office stand-in on a free port of 127.0.0.1 for the mine and workbench tests. */
object OfficeStandIn {
    private val server = OfficeServer(0)
    val base: String by lazy { server.start() }

    /**
     * Logs name in (with the H5 links) as the login screen does; fresh: first points the app at the
     * stand-in as the data file has it, else a reload that sees what the server keeps.
     */
    fun login(name: String, password: String = "123456", fresh: Boolean = true) {
        System.setProperty("gaochi.server", base)
        if (fresh) {
            server.reset()
            // Robolectric drops what an earlier test left queued on the main looper: a postValue
            // dropped so would keep the user's later posts waiting for it forever
            LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
                .set(UserLiveData.get(), LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
        }
        UserLiveData.get().value = null
        // a new process: the factory's view models (the id card, the workbench) start empty
        ViewModelFactory::class.java.getDeclaredField("viewModels").apply { isAccessible = true }
            .let { (it.get(ViewModelFactory) as HashMap<*, *>).clear() }
        UserViewModel().login(name, password)
        idleUntil { UserLiveData.isLogin() && DataProvider.getString("domain") == base }
        H5PageLinkerManager.updateH5PageLinker()
        idleUntil { H5PageLinkerManager.isH5PageReady() && H5PageLinkerManager.getJournalLinker().startsWith(base) }
    }

    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Starts the screen as its caller does (no extras) and keeps it to be closed by logOut. */
    fun <T : Activity> launch(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().also { screens += it }.get()

    /**
     * A test's last step: once the app's answers are in, closes the screens, logs out and forgets
     * the stand-in, so that nothing reaches a later test.
     */
    fun logOut() {
        val calls = RetrofitClient.instance.client.dispatcher()
        idleUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        UserLiveData.get().value = null
        System.clearProperty("gaochi.server")
    }

    /** Runs the main looper until done holds: the app's calls answer on OkHttp's threads. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        shadowOf(Looper.getMainLooper()).idle()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer in time" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** What the stand-in holds now (its feedback list, users...). */
    fun db(): JsonObject {
        val office = OfficeServer::class.java.getDeclaredField("office").apply { isAccessible = true }.get(server)
        return office.javaClass.getDeclaredField("db").apply { isAccessible = true }.get(office) as JsonObject
    }

    fun user(id: String): JsonObject = db().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == id }
}

/**
 * Runs the app until it is quiet (no call left, nothing its answers posted to the main thread), as
 * the home screen is once its messages are in: a tab switch before that loses MessageFragment's
 * view while its observer still waits for the list.
 */
fun AppDriver.settle() {
    val calls = RetrofitClient.instance.client.dispatcher()
    runUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
}

/** The view under root that shows text (a menu cell, a dialog item). */
fun View.withText(text: String): View? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}
