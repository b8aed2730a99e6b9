package com.valmetia.gaochi.ui.mine

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import org.robolectric.Shadows.shadowOf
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
        if (fresh) server.reset()
        UserLiveData.get().value = null
        UserViewModel().login(name, password)
        idleUntil { UserLiveData.isLogin() && DataProvider.getString("domain") == base }
        H5PageLinkerManager.updateH5PageLinker()
        idleUntil { H5PageLinkerManager.isH5PageReady() && H5PageLinkerManager.getJournalLinker().startsWith(base) }
    }

    /** Logs out and forgets the stand-in, so that no token reaches a later test's requests. */
    fun logOut() {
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

/** The view under root that shows text (a menu cell, a dialog item). */
fun View.withText(text: String): View? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}
