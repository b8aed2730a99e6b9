/*
 * Runs the whole app through AppDriver from the login screen: it logs in, opens the directory tab
 * and a person's card, then places a call while the network callbacks report the network as lost.
 * The call is expected to land in the recent_call set. Once network(true) reports the network back
 * and the card closes, the main screen is expected to send the queue, empty the set and move the
 * person above another row in the tree. No StandInRule is used here, so close() resets the
 * process-wide user and network LiveData itself.
 */
package com.valmetia.gaochi.ui.contact

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** From the app's start: a call made offline from the directory is queued and sent when the network returns. */
@RunWith(RobolectricTestRunner::class)
class OfflineCallTest {
    private val app = AppDriver()
    private val connectivity = app.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun close() {
        app.close()
        UserLiveData.get().value = null
        NetWorkMonitorManager.getNetworkTypeData().value = null
    }

    /**
     * Invokes every registered network callback directly, so listeners see a network appear or
     * vanish.
     */
    private fun network(up: Boolean) = shadowOf(connectivity).networkCallbacks.forEach {
        if (up) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
    }

    /** The tree's row of this person, laid out. */
    private fun person(name: String): View {
        val tree = app.view<LinearLayout>(R.id.ll_departments).getChildAt(0) as RecyclerView
        // The list is laid out at a tall fixed size so every row exists as a child before
        // searching; first throws if the name is absent, hence the runCatching callers.
        tree.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        tree.layout(0, 0, 720, 20000)
        return (0 until tree.childCount).map { tree.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_username)?.text?.toString() == name }
    }

    @Test
    fun aCallFromTheCardWhileOfflineIsSentOnceTheNetworkIsBack() {
        app.startOnLogin()
        // the message tab's list is in before the tab changes (MessageFragment can't take an answer once replaced)
        app.login("zhangwei", "123456") { it is MainActivity && app.view<RecyclerView>(R.id.refresh_recycler).childCount > 0 }
        network(true)
        app.tap(R.id.tab_fourth)
        app.runUntil { runCatching { person("黄强") }.isSuccess }
        person("黄强").performClick()
        app.runUntil { it is BusinessCardActivity }

        network(false)
        app.tap(R.id.iv_call)
        // One pass of the loop lets the call dialog appear before its confirm button is tapped.
        app.runUntil { true }
        app.tap(R.id.tv_confirm)
        app.runUntil { app.started.last().action == Intent.ACTION_CALL }
        assertEquals(setOf("108"), DataProvider.getStringSet("recent_call"))

        network(true)
        // Finishing the card returns to the main screen, which then has the network back.
        app.top.finish()
        // the main screen sends the queue and the directory puts the person first
        app.runUntil { it is MainActivity && runCatching { person("黄强").top < person("徐明").top }.getOrDefault(false) }
        assertEquals(emptySet<String>(), DataProvider.getStringSet("recent_call"))
    }
}
