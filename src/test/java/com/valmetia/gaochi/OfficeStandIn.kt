package com.valmetia.gaochi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.RetrofitClient
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.office.OfficeServer

/**
 * The office stand-in on a free port of 127.0.0.1, one for the tests of the app, and what a test
 * needs to start as the app does and to leave nothing behind for the tests after it.
 */
object OfficeStandIn {
    /**
     * Port 0: the server takes a free port when it starts.
     */
    private val server = OfficeServer(0)
    /**
     * Started once, on the first read of base, and shared by every test in the JVM.
     */
    val base: String by lazy { server.start() }

    /** A new start of the app: pointed at the stand-in as its data file has it, a fresh process, nobody logged in. */
    fun fresh() {
        // The app reads its server and weather addresses from these; forget() clears them.
        System.setProperty("gaochi.server", base)
        System.setProperty("gaochi.weather", "$base/weather_mini")
        // Brings the server's data back to its start state.
        server.reset()
        freshProcess()
        // Set directly, so no earlier user stays logged in after the new process.
        UserLiveData.get().value = null
    }

    /**
     * What a process keeps and a new one doesn't: ViewModelFactory's models, FileProvider's roots
     * (each test has its own storage), a value UserLiveData posted whose delivery Robolectric dropped
     * with an earlier test's main looper queue (it would keep the user's later posts waiting forever;
     * not while its delivery is still queued), and the network state's observers that earlier main
     * screens left (each would send the queued calls through its own, stale, directory).
     */
    fun freshProcess() {
        (field(ViewModelFactory::class.java, "viewModels").get(ViewModelFactory) as MutableMap<*, *>).clear()
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        // Only when idle: a delivery still queued clears mPendingData itself; NOT_SET lets the
        // next postValue be delivered.
        if (shadowOf(Looper.getMainLooper()).isIdle)
            field(LiveData::class.java, "mPendingData").set(UserLiveData.get(), field(LiveData::class.java, "NOT_SET").get(null))
        // Every observer is removed; screens opened later add their own.
        val network = NetWorkMonitorManager.getNetworkTypeData()
        @Suppress("UNCHECKED_CAST")
        (field(LiveData::class.java, "mObservers").get(network) as Iterable<Map.Entry<Observer<in NetworkType>, *>>)
            .map { it.key }.forEach(network::removeObserver)
    }

    /**
     * Opens private fields of the platform and library classes to reflection.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Logs name in (with the H5 links) as the login screen does; fresh: first a new start of the
     * app, else a reload that sees what the server keeps.
     */
    fun login(name: String = "zhangwei", password: String = "123456", fresh: Boolean = true): User {
        // With fresh false only the login and the process state go; the server keeps what earlier
        // logins changed.
        if (fresh) fresh() else { UserLiveData.get().value = null; freshProcess() }
        UserViewModel().login(name, password)
        // Waits until the user is logged in and the stored domain is this server's address.
        idleUntil { UserLiveData.isLogin() && DataProvider.getString("domain") == base }
        H5PageLinkerManager.updateH5PageLinker()
        // Links starting with base prove they came from this server, not an earlier one.
        idleUntil { H5PageLinkerManager.isH5PageReady() && H5PageLinkerManager.getJournalLinker().startsWith(base) }
        return UserLiveData.get().value!!
    }

    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Starts the screen as its caller does (no extras) and keeps it to be closed by leave. */
    fun <T : Activity> launch(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().also { screens += it }.get()

    /**
     * A test's last step: once the app's answers are in, closes the screens, logs out and forgets
     * the stand-in, so that nothing reaches a later test.
     */
    fun leave() {
        val calls = RetrofitClient.instance.client.dispatcher()
        // Waits for every call before destroying the screens, so no answer reaches a destroyed
        // screen.
        idleUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        forget()
    }

    /** Logs out and forgets the stand-in, so that later tests start as the app does. */
    fun forget() {
        // Set directly rather than posted, so the logout holds at once.
        UserLiveData.get().value = null
        System.clearProperty("gaochi.server")
        System.clearProperty("gaochi.weather")
    }

    /** What the stand-in holds now (its feedback list, users...). */
    fun db(): JsonObject {
        // The server's private office object and its db field, read by reflection.
        val office = field(OfficeServer::class.java, "office").get(server)
        return field(office.javaClass, "db").get(office) as JsonObject
    }

    /**
     * Throws if no user has this id.
     */
    fun user(id: String): JsonObject = db().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asString == id }
}

/**
 * Runs the main looper until no request is running and done holds, then once more: the app's calls
 * answer on OkHttp's threads and Retrofit posts the answers to the main thread.
 */
fun idleUntil(done: () -> Boolean) {
    // 10 seconds, then the check fails with "no answer in time".
    val end = System.currentTimeMillis() + 10_000
    val calls = RetrofitClient.instance.client.dispatcher()
    shadowOf(Looper.getMainLooper()).idle()
    // Queued calls are not counted here, only running ones; settle() counts both.
    while (calls.runningCallsCount() > 0 || !done()) {
        check(System.currentTimeMillis() < end) { "no answer in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // One more pass delivers answers posted after done first held.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Runs the app until it is quiet (no call left, nothing its answers posted to the main thread), as
 * the home screen is once its messages are in: a tab switch before that loses MessageFragment's
 * view while its observer still waits for the list.
 */
fun AppDriver.settle() {
    val calls = RetrofitClient.instance.client.dispatcher()
    // Counts queued calls as well as running ones, and waits for an idle main looper.
    runUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
}

/** The view under root that shows text (a menu cell, a dialog item). */
fun View.withText(text: String): View? {
    // Only a TextView whose whole text equals text matches.
    if (this is TextView && this.text.toString() == text) return this
    // Depth first: the first match in child order is returned.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}

/** Shows the fragment in a plain activity, as the screen that hosts it does. */
fun <F : Fragment> host(fragment: F): F {
    // Set up through resume, so the fragment's view exists once commitNow returns.
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

/** The texts of the shown TextViews in the view, in layout order. */
fun texts(view: View): List<String> = when {
    // Checks only this view's own visibility; blank texts are kept, unlike AppDriver.texts.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
