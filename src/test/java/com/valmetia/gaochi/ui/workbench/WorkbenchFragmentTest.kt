package com.valmetia.gaochi.ui.workbench

import android.view.View
import android.view.ViewGroup
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.R
import com.valmetia.gaochi.ui.attendance.MyAttendanceActivity
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.meeting.VideoMeetingActivity
import com.valmetia.gaochi.settle
import com.valmetia.gaochi.withText
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The third tab of the main screen after a password login, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkbenchFragmentTest {
    private val app = AppDriver()

    @After
    fun close() = app.finish()

    @Test
    fun eachFunctionOfTheUserOpensItsScreen() {
        app.startOnLogin()
        app.login("wangfang", "888888") { it is MainActivity }
        app.settle()
        app.tap(R.id.tab_third)
        app.runUntil { it is MainActivity && app.view<ViewGroup>(R.id.fl_workbench).childCount > 0 }
        // Eight tiles for this user: three native screens and the five web pages checked below.
        assertEquals(8, app.view<ViewGroup>(R.id.fl_workbench).childCount)

        // Taps the tile, which is the parent of the title label. It waits for the new screen,
        // closes it to get back to the main screen and returns the last intent that did not start
        // MainActivity.
        fun open(title: String) = (app.view<ViewGroup>(R.id.fl_workbench).withText(title)!!.parent as View).performClick().let {
            app.runUntil { it !is MainActivity }
            app.top.finish()
            app.runUntil { it is MainActivity }
            app.started.last { it.component?.className != MainActivity::class.java.name }
        }
        assertEquals(MyAttendanceActivity::class.java.name, open("在线考勤").component!!.className)
        assertEquals(VideoMeetingActivity::class.java.name, open("视频会议").component!!.className)
        assertEquals(PartyFeeAdActivity::class.java.name, open("党费通").component!!.className)
        for ((title, page) in listOf("工作日志" to "journal", "工作审批" to "approval", "会议管理" to "workbenchmeetingllist",
                "规章制度" to "system", "公文" to "documents")) {
            val web = open(title)
            assertEquals(BaseWebViewActivity::class.java.name to title, web.component!!.className to web.getStringExtra("h5_title"))
            // Each web page gets the logged-in user's id and token as query parameters.
            assertTrue(web.getStringExtra("linker")!!.startsWith("${AppDriver.base}/h5/$page?userid=103&token="))
        }
    }
}
