/*
 * Shows a calendar and, for the chosen day, a list of work dates and conferences loaded from the
 * API. Every path that changes or refreshes the day goes through getWorkDate: calendar changes and
 * the initial setup via setSelectedDay, and the event bus and the return from request code 0 via
 * the stored selectedDay. Each response is turned into ScheduleModel rows, work dates first and
 * then conferences, which replace the adapter contents, and the status view switches between
 * content and empty. Rows, the add button and the year and month labels open web pages, a dialog
 * or a date picker.
 */
package com.valmetia.gaochi.ui.schedule

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.ktx.dateFormat
import com.common.widget.components.inject
import com.common.widget.invisible
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.common.widget.show
import com.common.widget.state.MultipleStatusView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.necer.calendar.BaseCalendar
import com.necer.calendar.Miui10Calendar
import com.necer.enumeration.CalendarState
import com.necer.enumeration.SelectedModel
import com.necer.listener.OnCalendarChangedListener
import com.necer.listener.OnCalendarStateChangedListener
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.Location
import com.valmetia.gaochi.model.Schedule
import com.valmetia.gaochi.model.ScheduleModel
import com.valmetia.gaochi.model.live.LocationLiveData
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.dialog.NewScheduleDialog
import com.valmetia.gaochi.ui.schedule.binder.ScheduleHolder
import com.valmetia.gaochi.ui.showTimePicker
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import java.util.Calendar
import org.joda.time.LocalDate

class ScheduleFragment : BaseFragment() {

    private val tvYear by inject<TextView>(R.id.tv_year)
    private val tvMonth by inject<TextView>(R.id.tv_month)
    private val tvBackToday by inject<TextView>(R.id.tv_back_today)
    private val multiStatus by inject<MultipleStatusView>(R.id.multi_status)
    private val miui10Calendar by inject<Miui10Calendar>(R.id.miui10Calendar)
    private val recyclerView by inject<RecyclerView>(R.id.recyclerView)
    /**
     * Last day passed to setSelectedDay, kept so that refreshes reload the same day; it holds
     * today's date once initData has run.
     */
    private var selectedDay = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_schedule
    }

    override fun initData() {
        // Empty observer; only keeps the location data observed
        LocationLiveData.get().observe(this) { _: Location? ->
        }
        // The empty observer above keeps the LiveData observed, so this location request has an
        // active observer.
        LocationLiveData.get().getCurrentLocation()
        miui10Calendar.setSelectedMode(SelectedModel.SINGLE_SELECTED)
        // The month is shown as given, while the startup path below adds 1 to Calendar's
        // zero-based month, so this listener is taken to report 1-based months.
        miui10Calendar.setOnCalendarChangedListener(object : OnCalendarChangedListener {
            override fun onCalendarChange(
                baseCalendar: BaseCalendar,
                year: Int,
                month: Int,
                localDate: LocalDate?
            ) {
                tvYear.text = "${year}年"
                tvMonth.text = "${month}月"
                // A null date updates only the labels and loads nothing. For 2024, 3, 5 the key is
                // "2024-3-5", without the zero padding that the "yyyy-MM-dd" format below gives.
                localDate?.apply {
                    val d = "${year}-${month}-${dayOfMonth}"
                    setSelectedDay(d)
                }
            }
        })

        tvBackToday.setOnClickListener {
            miui10Calendar.toToday()
        }
        // Reading adapter here creates the lazy adapter.
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        // Startup fills the labels and loads today; for March, Calendar.MONTH is 2, so the label
        // reads "3月".
        Calendar.getInstance().apply {
            tvYear.text = "${get(Calendar.YEAR)}年"
            tvMonth.text = "${get(Calendar.MONTH) + 1}月"
            val d = timeInMillis.dateFormat("yyyy-MM-dd")
            setSelectedDay(d)
        }

        // The cast needs the fragment view to exist when initData runs.
        val ivAdd = view?.findViewById<ImageView>(R.id.iv_add) as ImageView
        ivAdd.setOnClickListener {
            // The button is hidden while the dialog is open and shown again by the dismiss
            // listener.
            ivAdd.invisible()
            DialogFactory.newDialog(NewScheduleDialog::class.java)
                .setOnItemSelectedListener { position: Int ->
                    when (position) {
                        // Only this page is started for a result, with request code 0, so
                        // onActivityResult reloads the list when it returns; the meeting room list
                        // below starts without a result and triggers no reload.
                        0 -> {
                            val mBundle = H5PageLinkerManager.getLinkerBundle("新增日程")
                            val intent = Intent(activity, BaseWebViewActivity::class.java)
                            intent.putExtras(mBundle)
                            startActivityForResult(intent, 0)
                        }

                        1 -> {
                            val bundle = H5PageLinkerManager.getLinkerBundle("会议室列表")
                            val meetingRoomIntent = Intent(activity!!, BaseWebViewActivity::class.java)
                            meetingRoomIntent.putExtras(bundle)
                            startActivity(meetingRoomIntent)
                        }
                    }
                }
                .setOnDismissListener { ivAdd.show() }
                .show(requireFragmentManager(), "new")
        }

        val ivStateHint = view?.findViewById<ImageView>(R.id.iv_state_hint) as ImageView
        miui10Calendar.setOnCalendarStateChangedListener(object : OnCalendarStateChangedListener {
            override fun onCalendarStateChange(calendarState: CalendarState) {
                // The hint is flipped 180 degrees in month state and reset in any other state.
                if (calendarState == CalendarState.MONTH) {
                    ivStateHint.rotationX = 180f
                } else {
                    ivStateHint.rotationX = 0F
                }

            }
        })

        // The picker range runs from January twenty years back to December twenty years ahead; the
        // day of month keeps today's value.
        fun pickTime() {
            val startCalendar = Calendar.getInstance().apply {
                set(Calendar.YEAR, get(Calendar.YEAR) - 20)
                set(Calendar.MONTH, 0)
            }
            val endCalendar = Calendar.getInstance().apply {
                set(Calendar.YEAR, get(Calendar.YEAR) + 20)
                set(Calendar.MONTH, 11)
            }
            showTimePicker(
                booleanArrayOf(true, true, true),
                startCalendar.time,
                endCalendar.time
            ).then {
                // Calendar.MONTH is zero-based, so 1 is added before jumpDate; a pick in July
                // gives 6 + 1 = 7.
                Calendar.getInstance().apply {
                    time = it
                    miui10Calendar.jumpDate(
                        get(Calendar.YEAR),
                        get(Calendar.MONTH) + 1,
                        get(Calendar.DATE)
                    )
                }
            }
        }

        tvYear.setOnClickListener {
            pickTime()
        }

        tvMonth.setOnClickListener {
            pickTime()
        }

        // The observer is tied to the fragment's lifecycle, and any value posted to
        // "event_refresh" reloads selectedDay.
        LiveEventBus.get<Any>("event_refresh").observe(this, autoRefreshObserver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the new-schedule page (started for result 0): the selected day is loaded again.
        if (requestCode == 0) getWorkDate(selectedDay)
    }

    /**
     * The payload is ignored; only the stored day matters.
     */
    private val autoRefreshObserver = Observer<Any> {
        getWorkDate(selectedDay)
    }

    private fun setSelectedDay(d: String) {
        selectedDay = d
        getWorkDate(d)
    }

    private fun getWorkDate(d: String) {
        val scheduleList = arrayListOf<ScheduleModel>()
        // A logged-in user is required, because the user value is unwrapped with !!. A fresh list
        // is built for each call.
        DeferredCallback(ApiManager.api.workdate(UserLiveData.get().value!!.id, d)).kromise()
            .then { schedule: Schedule ->
                scheduleList.addAll(schedule.workdate.map { ScheduleModel(it, null) })
                scheduleList.addAll(schedule.conference.map { ScheduleModel(null, it) })

                // Clearing first means each successful response replaces the rows rather than
                // adding to them.
                adapter.clear()
                adapter.addAll(scheduleList)

                if (scheduleList.isNotEmpty()){
                    multiStatus.showContent()
                }else{
                    multiStatus.showEmpty()
                }
            }
            .fail { _: Pair<String, String> ->
                multiStatus.showEmpty()
            }
    }

    /**
     * Each holder's click callback receives a row index and looks it up in adapter.data when the
     * click happens.
     */
    private val adapter: SimpleRecyclerAdapter<ScheduleModel, ScheduleHolder> by lazy {
        SimpleRecyclerAdapter<ScheduleModel, ScheduleHolder>(
            { group: ViewGroup, _: Int ->
                val rootView = LayoutInflater.from(group.context)
                    .inflate(R.layout.item_schedule, group, false)
                ScheduleHolder(rootView) { index ->
                    val scheduleModel = adapter.data[index]

                    // A conference row opens the meeting detail page, and a work date row opens
                    // the schedule detail page, each with the item id. Rows are built with exactly
                    // one of the two set, so the order of these checks matters only for a model
                    // that has both.
                    if (scheduleModel.conference != null) {
                        val bundle = H5PageLinkerManager.getDetailLinkerBundle(
                            "会议详情",
                            scheduleModel.conference!!.id
                        )
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else if (scheduleModel.workDate != null) {
                        val bundle = H5PageLinkerManager.getDetailLinkerBundle(
                            "日程详情",
                            scheduleModel.workDate!!.id
                        )
                        val intent = Intent(activity!!, BaseWebViewActivity::class.java)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                }

            }
        )
    }
}
