package com.valmetia.gaochi.ui.schedule

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import org.robolectric.Robolectric
import standin.office.OfficeServer

/** The office stand-in on a free port of 127.0.0.1, the app pointed at it. */
class OfficeStandIn(dataFile: String = "stubs/data/office.json") {
    val server = OfficeServer(0, dataFile)
    val base: String = server.start().also { System.setProperty("gaochi.server", it) }

    /** Signs zhangwei (101) in as the login screen does and keeps the user. */
    fun signIn(): User {
        var user: User? = null
        DeferredCallback(ApiManager.api.login("zhangwei", "123456")).kromise().then { user = it }
        idleUntil { user != null }
        UserLiveData.get().value = user
        return user!!
    }

    fun stop() {
        server.stop()
        System.clearProperty("gaochi.server")
    }
}

/** Shows the fragment in a plain activity, as the screen that hosts it does. */
fun <F : Fragment> host(fragment: F): F {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

/** The texts of the shown TextViews in the view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
