package com.valmetia.gaochi.ui.contact

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.db.AppDatabase
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.dialog.AlertDialog
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The office stand-in on a free port of 127.0.0.1 with a logged-in user and the network up, for
 * the contact and search screens; ViewModelFactory's process-wide models and the Room cache start
 * empty in each test.
 */
class StandInRule(private val username: String = "zhangwei") : ExternalResource() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun before() {
        OfficeStandIn.fresh()
        AppDatabase.instance.clearAllTables()
        var done = false
        // Logs in through the real API and waits, since the screens read the user from
        // UserLiveData.
        DeferredCallback(ApiManager.api.login(username, "123456")).kromise().then { UserLiveData.get().value = it; done = true }
        idleUntil { done }
        // Online only after login, so NetWorkMonitorManager reports a connection before any screen
        // opens.
        online()
    }

    /** Logs out and forgets the network state, so later tests start as the app does. */
    override fun after() {
        OfficeStandIn.forget()
        NetWorkMonitorManager.getNetworkTypeData().value = null
    }

    fun online() {
        // Needs an active network. The shadow has one unless offline() cleared it.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle()
    }

    /** Switches the network off the way the system reports it to NetWorkMonitorManager. */
    fun offline() {
        // Taken before the active info is cleared, so onLost is told about the network that was
        // up.
        val network = cm.activeNetwork!!
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows of a list, all laid out. */
    fun rows(list: RecyclerView): List<View> {
        // 720×20000 exactly, so every row is laid out, not just the ones a screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 20000)
        // rows on their way out (the remove animation) have no adapter position any more
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { list.getChildAdapterPosition(it) }
    }

    /** The texts of the views with this id in the rows that have one. */
    fun texts(list: RecyclerView, id: Int) = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    /**
     * first throws when no row shows this text.
     */
    fun row(list: RecyclerView, id: Int, text: String) = rows(list).first { it.findViewById<TextView>(id)?.text?.toString() == text }

    /** Taps 确定 in the call dialog. */
    fun confirm(fm: FragmentManager) {
        // Idles first so the dialog fragment is added, and again after so the click's work runs.
        idle()
        (fm.findFragmentByTag("alert") as AlertDialog).dialog!!.findViewById<View>(R.id.tv_confirm).performClick()
        idle()
    }
}
