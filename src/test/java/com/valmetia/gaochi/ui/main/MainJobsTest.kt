/*
 * Logs in through AppDriver and checks the main screen: each bottom tab's fragment and title, the
 * schedule tab's city and weather, the title bar's search and video-call entries, and the work
 * started after login. It also checks two ways back to login. One is a session replaced by another
 * login. The other is opening the screen with nobody logged in.
 */
package com.valmetia.gaochi.ui.main

import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.WeatherModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.ui.login.LoginActivity
import com.valmetia.gaochi.ui.contact.NewContactFragment
import com.valmetia.gaochi.ui.message.MessageFragment
import com.valmetia.gaochi.ui.mine.MineFragment
import com.valmetia.gaochi.ui.schedule.ScheduleFragment
import com.valmetia.gaochi.ui.search.SearchActivity
import com.valmetia.gaochi.ui.video.CallActivity
import com.valmetia.gaochi.ui.workbench.WorkbenchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The main screen after a password login, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private val app = AppDriver()
    /**
     * Read anew on each use; the cast throws if another screen is on top.
     */
    private val main get() = app.top as MainActivity

    private fun loginAs(name: String) {
        app.startOnLogin()
        // Waiting for rows in refresh_recycler means the first tab's list has loaded before a test
        // goes on.
        app.login(name, "123456") { it is MainActivity && app.view<RecyclerView>(R.id.refresh_recycler).childCount > 0 }
    }

    @After
    fun finish() = app.finish()

    @Test
    fun eachTabOpensWithItsTitleAndTheScheduleTabShowsCityAndWeather() {
        loginAs("zhangwei")
        val weather = ViewModelFactory.create(WeatherModel::class.java).weatherData
        app.runUntil { weather.value != null }
        val tabs = listOf(R.id.tab_first to MessageFragment::class.java, R.id.tab_second to ScheduleFragment::class.java,
            R.id.tab_third to WorkbenchFragment::class.java, R.id.tab_fourth to NewContactFragment::class.java,
            R.id.tab_fifth to MineFragment::class.java)
        val titles = listOf("消息", "日程", null, "通讯录", null)
        tabs.forEachIndexed { i, (tab, fragment) ->
            app.tap(tab)
            app.runUntil { fragment.isInstance(main.supportFragmentManager.findFragmentById(R.id.fl_container)) }
            // A hidden title bar counts as no title, which is what the tabs at indexes 2 and 4
            // expect.
            assertEquals(titles[i], main.mTitle!!.title.takeIf { main.mTitle!!.isShown })
            // The schedule tab shows the city and the loaded weather value on the right.
            if (i == 1) assertEquals("北京市 ${weather.value}", main.mTitle!!.rightText.text)
            if (i == 3) app.runUntil { "技术部 (13)" in app.texts() }
        }
    }

    @Test
    fun aLoginOnAnotherDeviceSendsThisOneBackToTheLoginScreen() {
        loginAs("zhangwei")
        // A second login made straight through the API, outside the app, must void this session,
        // so the tab tap then leads to the login screen.
        ApiManager.api.login("zhangwei", "123456").execute()
        app.tap(R.id.tab_second)
        app.runUntil { it is LoginActivity }
        assertEquals("登录信息失效,请重新登录", app.toast())
    }

    @Test
    fun theMainScreenOpenedWithNobodyLoggedInSendsToTheLoginScreen() {
        app.open(Intent(app.app, MainActivity::class.java))
        app.runUntil { it is LoginActivity }
        assertTrue(ShadowToast.showedToast("登录信息失效,请重新登录"))
    }

    @Test
    fun theTitleOpensSearchAndTheVideoCall() {
        loginAs("zhangwei")
        (main.mTitle!!.ivMenu.parent as ViewGroup).getChildAt(0).performClick()
        app.runUntil { it is SearchActivity }
        app.top.finish()
        app.runUntil { it is MainActivity }
        main.mTitle!!.ivMenu.performClick()
        app.runUntil { it is CallActivity }
        // The -1 default makes a missing dial_mode fail; the title's call entry must pass 0.
        assertEquals(0, app.started.last().getIntExtra("dial_mode", -1))
    }

    @Test
    fun theMainScreenRegistersForPushLogsIntoVideoChecksTheIdCardAndSendsQueuedCalls() {
        // A queued call number is stored before login; after login the set must end up empty.
        DataProvider.putStringSet("recent_call", setOf("103"))
        loginAs("zhangwei")
        val users = ViewModelFactory.create(UserViewModel::class.java)
        app.runUntil { users.callNumber != null && users.idCard.value != null }
        assertEquals("110101199001011234", users.idCard.value!!.user_card_num)
        // The push registration and the mail request must each show in app.logged with the field
        // named here.
        assertTrue(app.logged("/app/message/register.php", "registration_id"))
        app.runUntil { app.logged("/app/mail.php", "cid") }
        assertEquals(emptySet<String>(), DataProvider.getStringSet("recent_call"))
    }
}
