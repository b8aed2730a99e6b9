package com.valmetia.gaochi.ui.web

import android.os.Looper
import androidx.core.content.FileProvider
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import org.robolectric.Shadows.shadowOf
import standin.office.OfficeServer

/** The office stand-in for the web part's tests: one server, the app pointed at it, a user logged in. */
object OfficeStandIn {
    private val server = OfficeServer(0)
    val base: String by lazy { server.start() }

    /** Runs the main looper until done holds (network answers arrive on it). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer in time" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** What a process keeps and a test must not: view models, FileProvider roots (each test has its own storage). */
    private fun freshProcess() {
        for ((owner, name) in listOf(ViewModelFactory to "viewModels", FileProvider::class.java to "sCache")) {
            val type = owner as? Class<*> ?: owner.javaClass
            (type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as MutableMap<*, *>).clear()
        }
    }

    /** Points the app at a fresh stand-in, logs zhangwei in and loads the H5 page links. */
    fun login(): User {
        freshProcess()
        System.setProperty("gaochi.server", base)
        server.reset()
        var user: User? = null
        DeferredCallback(ApiManager.api.login("zhangwei", "123456")).kromise().then { user = it }
        idleUntil { user != null }
        UserLiveData.get().value = user
        H5PageLinkerManager.updateH5PageLinker()
        idleUntil { H5PageLinkerManager.isH5PageReady() && H5PageLinkerManager.getJournalLinker().startsWith(base) }
        return user!!
    }

    /** Logs out and forgets the stand-in, so that later tests start as the app does. */
    fun leave() {
        UserLiveData.get().value = null
        System.clearProperty("gaochi.server")
    }
}
