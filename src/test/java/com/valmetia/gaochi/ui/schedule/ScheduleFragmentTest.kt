package com.valmetia.gaochi.ui.schedule

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.state.MultipleStatusView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.host
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.texts
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ScheduleFragmentTest {
    @After
    fun stop() = OfficeStandIn.forget()

    /** The schedule tab: today's work and meetings, an empty day picked by date, a new schedule. */
    @Test
    fun daysWorkAndMeetingsThenAnEmptyDayThenANewScheduleReloadsTheDay() {
        OfficeStandIn.login()
        val fragment = host(ScheduleFragment())
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.adapter!!.itemCount > 0 }
        assertEquals(listOf(
            listOf("日程", "完成移动办公登录模块联调", "09:00"),
            listOf("会议", "本周工作进展", "10:00-11:00", "一号会议室")),
            (0 until list.childCount).map { texts(list.getChildAt(it)) })

        // the year or the month opens the date picker; the day chosen is four days on, empty
        val day = LocalDate().plusDays(4)
        view.findViewById<TextView>(R.id.tv_month).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val status = view.findViewById<MultipleStatusView>(R.id.multi_status)
        idleUntil { status.viewStatus == MultipleStatusView.STATUS_EMPTY }
        assertEquals("${day.year}年 ${day.monthOfYear}月", view.findViewById<TextView>(R.id.tv_year).text.toString()
                + " " + view.findViewById<TextView>(R.id.tv_month).text)

        // add → new schedule: the web page, for a result; coming back (and an event_refresh) reloads the day
        val requests = ArrayList<String>()
        val log = object : Handler() {
            override fun publish(record: LogRecord) { requests += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val before = Logger.getLogger("standin.office").level
        Logger.getLogger("standin.office").apply { level = Level.FINE; addHandler(log) }
        try {
            view.findViewById<View>(R.id.iv_add).performClick()
            idleUntil { ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_new_schedule) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_new_schedule).performClick()
            val activity = fragment.requireActivity()
            val page = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(BaseWebViewActivity::class.java.name, page.component!!.className)
            assertEquals("新增日程", page.getStringExtra("h5_title"))
            assertEquals(true, page.getStringExtra("linker")!!.startsWith(OfficeStandIn.base))
            shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null)
            idleUntil { requests.count { "/app/mail.php" in it } == 1 }
            LiveEventBus.get<Any>("event_refresh").post(Any())
            idleUntil { requests.count { "/app/mail.php" in it } == 2 }
        } finally {
            Logger.getLogger("standin.office").apply { removeHandler(log); level = before }
        }
    }
}

