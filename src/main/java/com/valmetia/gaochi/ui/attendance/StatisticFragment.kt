/*
 * Shows a user's attendance calendar with a monthly summary and the start and end punches of the
 * selected day. Selecting a date in the calendar, or the initial load with today's date, assigns
 * selectedDay, and its setter fetches that day's statistics. The response marks days on the
 * calendar, fills the monthly summary, and either hides the punch panel or binds its start and end
 * rows. Tapping the year or month label opens a date picker and jumps the calendar to the chosen
 * date. The binders are lazy and look up views from the fragment's view, so they work only once
 * that view exists.
 */
package com.valmetia.gaochi.ui.attendance

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.common.ktx.dateFormat
import com.common.ktx.isEmpty
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.necer.enumeration.CalendarState
import com.necer.enumeration.SelectedModel
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.PunchData
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.showTimePicker
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.attendance.binder.MonthAttendanceBinder
import com.valmetia.gaochi.ui.attendance.binder.PunchInfoBinder
import com.valmetia.gaochi.widget.calendar.CalendarLayout
import java.util.Calendar

class StatisticFragment : BaseFragment() {
    private val tvYear: TextView by inject(R.id.tv_year)
    private val tvMonth: TextView by inject(R.id.tv_month)
    private val tvBackToday: TextView by inject(R.id.tv_back_today)
    private val miui10Calendar: CalendarLayout by inject(R.id.miui10Calendar)
    private val llAttendanceInfo: LinearLayout by inject(R.id.ll_attendance_info)
    private val tvSelectedDate: TextView by inject(R.id.tv_selected_date)

    private val monAttendanceBinder: MonthAttendanceBinder by lazy {
        MonthAttendanceBinder(view?.findViewById<View>(R.id.cl_attendance_statistic) as View)
    }
    private val startPunchBinder: PunchInfoBinder by lazy {
        PunchInfoBinder(view?.findViewById<View>(R.id.item_start_work) as View)
    }
    private val endPunchBinder: PunchInfoBinder by lazy {
        PunchInfoBinder(view?.findViewById<View>(R.id.item_end_work) as View)
    }

    /**
     * Every assignment sends a new request, even when the value is unchanged. The listener builds
     * the string without zero padding (2024-3-5), while initData uses yyyy-MM-dd (2024-03-05).
     */
    private var selectedDay: String = ""
        set(value) {
            field = value
            getAttendanceStatistic(field)
        }
    override fun getLayoutId(): Int = R.layout.fragment_stastic

    override fun initData() {
        miui10Calendar.apply {
            setSelectedMode(SelectedModel.SINGLE_SELECTED)
            // The year and month labels update on every change. The selected-date text, the
            // summary month and selectedDay change only when localDate is non-null.
            setOnCalendarChangedListener { baseCalendar, year, month, localDate ->
                tvYear.text = "${year}年"
                tvMonth.text = "${month}月"
                localDate?.also {
                    selectedDay = "${year}-${month}-${localDate.dayOfMonth}"

                    tvSelectedDate.text = "${month}月${localDate.dayOfMonth}日"
                    monAttendanceBinder.setDate("${year}年${month}月")
                }

            }
        }
        tvBackToday.setOnClickListener {
            miui10Calendar.toToday()
        }

        // Sets up the state for today; assigning selectedDay here sends the first statistics
        // request.
        Calendar.getInstance().also { calendar ->
            tvSelectedDate.text = dateFormat(calendar.timeInMillis,"MM月dd日")

            monAttendanceBinder.setDate(dateFormat(calendar.timeInMillis,"yyyy年MM月"))

            tvYear.text = "${calendar.get(Calendar.YEAR)}年"
            // Calendar.MONTH counts from zero, so March (2) is shown as 3月.
            tvMonth.text = "${calendar.get(Calendar.MONTH) + 1}月"
            selectedDay = dateFormat(calendar.timeInMillis,"yyyy-MM-dd")

            val ivStateHint = view?.findViewById<View>(R.id.iv_state_hint) as ImageView

            // The hint icon is flipped 180° about the X axis while the calendar is in month state
            // and reset otherwise.
            miui10Calendar.setOnCalendarStateChangedListener { it ->
                if (it == CalendarState.MONTH) ivStateHint.rotationX = 180f
                else ivStateHint.rotationX = 0f
            }

        }

        // The picker runs from January twenty years back to December twenty years ahead, with
        // year, month and day enabled.
        val pickTime: () -> Unit = {
            val start = Calendar.getInstance().also {
                it.set(Calendar.YEAR, it.get(Calendar.YEAR) - 20)
                it.set(Calendar.MONTH, 0)
            }

            val end = Calendar.getInstance().also {
                it.set(Calendar.YEAR, it.get(Calendar.YEAR) + 20)
                it.set(Calendar.MONTH, 11)
            }
            showTimePicker(booleanArrayOf(true, true, true), start.time, end.time).then {
                Calendar.getInstance().also { cal ->
                    cal.time = it
                    // One is added to the zero-based month before passing it to jumpDate, as in
                    // the month label.
                    miui10Calendar.jumpDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
                }

            }
        }

        tvYear.setOnClickListener {
            pickTime()
        }
        tvMonth.setOnClickListener {
            pickTime()
        }
    }

    /**
     * Shows the loading indicator, which both the success and failure paths dismiss. The !!
     * requires a current user value and throws if there is none.
     */
    private fun getAttendanceStatistic(date: String) {
        loading.show()
        val user = UserLiveData.get().value!!

        DeferredCallback(ApiManager.api.attendanceStatistic(user.id, date)).kromise().then { attendanceStatistic ->
            loading.dismiss()

            // Each record's date is reformatted to yyyy-MM-dd and paired with its type to mark
            // that calendar day.
            miui10Calendar.setPunchNormalList(attendanceStatistic.time.map { Pair(dateFormat(it.date, "yyyy-MM-dd"), it.type) })


            monAttendanceBinder.bind(attendanceStatistic)
            // The panel is hidden only when both addresses are empty. If only one address is
            // present, both rows are still bound.
            if (attendanceStatistic.a_addtess.isEmpty() && attendanceStatistic.d_addtess.isEmpty()) {
                llAttendanceInfo.hide()
            } else {
                llAttendanceInfo.show()

                // The first argument is 0 for the start punch and 1 for the end punch.
                val startPunchData = PunchData(0,
                        attendanceStatistic.m_sdate,
                        attendanceStatistic.a_time,
                        attendanceStatistic.a_addtess)

                startPunchBinder.bind(startPunchData)

                val endPunchData = PunchData(1,
                        attendanceStatistic.m_edate,
                        attendanceStatistic.d_time,
                        attendanceStatistic.d_addtess)

                endPunchBinder.bind(endPunchData)
            }

        }.fail {
            loading.dismiss()
            // The second element of the failure pair is shown as a toast.
            it.second.xtoast()
        }
    }
}
