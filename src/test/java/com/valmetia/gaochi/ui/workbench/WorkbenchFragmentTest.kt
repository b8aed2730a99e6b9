package com.valmetia.gaochi.ui.workbench

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.viewmodel.WorkbenchViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.attendance.MyAttendanceActivity
import com.valmetia.gaochi.ui.meeting.VideoMeetingActivity
import com.valmetia.gaochi.ui.mine.OfficeStandIn.base
import com.valmetia.gaochi.ui.mine.OfficeStandIn
import com.valmetia.gaochi.ui.mine.OfficeStandIn.idleUntil
import com.valmetia.gaochi.ui.mine.OfficeStandIn.login
import com.valmetia.gaochi.ui.mine.withText
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkbenchFragmentTest {

    @After
    fun logOut() = OfficeStandIn.logOut()

    @Test
    fun eachFunctionOfTheUserOpensItsScreen() {
        login("wangfang", "888888")
        // the factory keeps one view model per process, which keeps the first list it was given
        WorkbenchViewModel::class.java.getDeclaredField("workbench").apply { isAccessible = true }
            .let { (it.get(ViewModelFactory.create(WorkbenchViewModel::class.java)) as MutableLiveData<*>).value = null }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setContentView(FrameLayout(host).apply { id = R.id.fl_content })
        host.supportFragmentManager.beginTransaction().add(R.id.fl_content, WorkbenchFragment()).commitNow()
        val menus = host.findViewById<ViewGroup>(R.id.fl_workbench)
        idleUntil { menus.childCount > 0 }
        assertEquals(8, menus.childCount)

        fun open(title: String) = (menus.withText(title)!!.parent as View).performClick().let { shadowOf(host).nextStartedActivity }
        assertEquals(MyAttendanceActivity::class.java.name, open("在线考勤").component!!.className)
        assertEquals(VideoMeetingActivity::class.java.name, open("视频会议").component!!.className)
        assertEquals(PartyFeeAdActivity::class.java.name, open("党费通").component!!.className)
        for ((title, page) in listOf("工作日志" to "journal", "工作审批" to "approval", "会议管理" to "workbenchmeetingllist",
                "规章制度" to "system", "公文" to "documents")) {
            val web = open(title)
            assertEquals(BaseWebViewActivity::class.java.name to title, web.component!!.className to web.getStringExtra("h5_title"))
            assertTrue(web.getStringExtra("linker")!!.startsWith("$base/h5/$page?userid=103&token="))
        }
    }
}
