/*
 * Checks the statistics tab of MyAttendanceActivity against the seed records for user 101 in
 * stubs/data/office.json, with working hours of 09:00 to 18:00. Expected values are recomputed
 * straight from the JSON. Each record's date is today minus days_ago, and late and early minutes
 * are measured against those fixed hours. pick chooses a day through the year's date picker. The
 * tests then compare the day's punch cards, the month's summary and the calendar's marks with
 * those expectations.
 */
package com.valmetia.gaochi.ui.attendance

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.necer.painter.InnerPainter
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.texts
import com.valmetia.gaochi.widget.calendar.CalendarLayout
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalTime

/** The statistics tab against the stand-in's seed records of zhangwei (09:00–18:00). */
@RunWith(RobolectricTestRunner::class)
class StatisticFragmentTest {
    /**
     * Parses the JSON file from the working directory and keeps only records whose uid is 101.
     */
    private val records = JsonParser.parseString(File("stubs/data/office.json").readText()).asJsonObject
        .getAsJsonObject("attendance").getAsJsonArray("records").map { it.asJsonObject }.filter { it["uid"].asString == "101" }
    private lateinit var screen: View

    @Before
    fun openTheTab() {
        OfficeStandIn.login()
        val activity = Robolectric.buildActivity(MyAttendanceActivity::class.java).setup().get()
        activity.findViewById<TabLayout>(R.id.tab_bottom).getTabAt(1)!!.select()
        screen = activity.supportFragmentManager.findFragmentByTag("statistic")!!.requireView()
        // The summary fills in after the tab opens, so a non-empty day count shows that the data
        // has arrived.
        idleUntil { text(R.id.tv_punch_days).isNotEmpty() }
        assertEquals(View.VISIBLE, screen.visibility)
    }

    @After
    fun stop() = OfficeStandIn.forget()

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Dates are relative to today, so the seed records always fall near the day the tests run.
     */
    private fun day(record: JsonObject) = LocalDate().minusDays(record["days_ago"].asInt)

    private fun record(daysAgo: Int) = records.first { it["days_ago"].asInt == daysAgo }

    /**
     * Negative gaps are clamped to 0. A punch-in at 08:50:19 gives -10 minutes, which counts as 0,
     * while one at 09:12 would give 12.
     */
    private fun lateMinutes(r: JsonObject) = maxOf(0, Duration.between(LocalTime.of(9, 0), LocalTime.parse(r["on"].asString)).toMinutes())

    /**
     * A null off punch counts as 0 early minutes. For 17:45:30 the gap to 18:00 is 14.5 minutes,
     * which toMinutes truncates to 14.
     */
    private fun earlyMinutes(r: JsonObject) =
        if (r["off"].isJsonNull) 0 else maxOf(0, Duration.between(LocalTime.parse(r["off"].asString), LocalTime.of(18, 0)).toMinutes())

    /** Picks the record's day through the year's date picker and waits for its punches. */
    private fun pick(record: JsonObject) {
        val date = day(record)
        screen.findViewById<TextView>(R.id.tv_year).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from 0, while Joda's monthOfYear counts from 1, hence
            // the minus one.
            updateDate(date.year, date.monthOfYear - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Waits until the punch-in card shows this record's on time, which shows that the picked
        // day's data has replaced the previous day's.
        idleUntil { texts(screen.findViewById(R.id.item_start_work)).contains("打卡时间: ${record["on"].asString}") }
    }

    /** A day's two punches and its month's summary: days, late and early counts and minutes. */
    @Test
    fun theDaysPunchesAndTheMonthsSummaryMatchTheRecords() {
        val early = record(6)
        pick(early)
        assertEquals(listOf("上班", "正常", "上班时间: 09:00", "打卡时间: 08:50:19"), texts(screen.findViewById(R.id.item_start_work)).take(4))
        assertEquals(listOf("下班", "早退", "下班时间: 18:00", "打卡时间: 17:45:30"), texts(screen.findViewById(R.id.item_end_work)).take(4))

        // The month filter matches both month and year, so the same month of another year is left
        // out.
        val month = records.filter { day(it).monthOfYear == day(early).monthOfYear && day(it).year == day(early).year }
        assertEquals(listOf("${month.size}天",
            "${month.count { lateMinutes(it) > 0 }}次", "${month.sumOf { lateMinutes(it) }}分钟",
            "${month.count { earlyMinutes(it) > 0 }}次", "${month.sumOf { earlyMinutes(it) }}分钟"),
            listOf(R.id.tv_punch_days, R.id.tv_later_count, R.id.tv_later_total, R.id.tv_leave_early_count, R.id.tv_leave_early_total).map { text(it) })
    }

    /** A late punch-in and a missing punch-out are marked on the day's cards, and the calendar marks each punched day. */
    @Test
    fun lateAndMissingPunchesAndTheCalendarsMarks() {
        pick(record(3))
        assertEquals("迟到", texts(screen.findViewById(R.id.item_start_work))[1])
        val missing = record(9)
        pick(missing)
        // With off null, the end card shows 缺卡 and an empty fourth text where the punch time would
        // be.
        assertEquals(listOf("下班", "缺卡", "下班时间: 18:00", ""), texts(screen.findViewById(R.id.item_end_work)).take(4))

        val calendar = screen.findViewById<CalendarLayout>(R.id.miui10Calendar).monthCalendar
        val dates = calendar.pageDates
        val marks = HashMap<LocalDate, Int>()
        var cell = -1
        // A Canvas subclass records calls instead of painting. Each drawText advances cell, which
        // indexes pageDates, and each circle drawn in a colour other than InnerPainter.BLUE is
        // kept as that date's mark. This relies on exactly one drawText per date, in pageDates
        // order, before its circle.
        calendar.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { cell++ }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                if (paint.color != InnerPainter.BLUE) marks[dates[cell]] = paint.color
            }
        })
        val expected = records.filter { calendar.isInPage(day(it)) }.associate {
            // Only records on the calendar's visible page are expected. Days with late minutes,
            // early minutes or a missing punch-out expect 0xFFF54B03, and all other days expect
            // 0xFF01BF65.
            day(it) to if (lateMinutes(it) > 0 || earlyMinutes(it) > 0 || it["off"].isJsonNull) 0xFFF54B03.toInt() else 0xFF01BF65.toInt()
        }
        assertEquals(expected, marks)
    }
}
