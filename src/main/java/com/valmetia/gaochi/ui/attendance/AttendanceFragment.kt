/*
 * Displays an attendance screen where the user punches in or out on a map, allowed only while the
 * device's location lies inside a circle around a configured workplace. Each emission of the view
 * model's data sets today's start and end times, chooses which punch cards to show, picks the
 * punch type and its button colour, and draws the workplace circle and marker. A location client
 * stores a fix every second in the location field, which the button's click handler checks before
 * calling punch. A handler loop re-evaluates the punch type and the clock text each second, and a
 * successful punch refreshes the view model, whose new emission re-runs the whole rendering.
 */
package com.valmetia.gaochi.ui.attendance

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.baidu.mapapi.utils.SpatialRelationUtil
import com.common.ktx.dateFormat
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.app.base.AfterTextWatcher
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.base.DefaultTextWatcher
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.AttendanceData
import com.valmetia.gaochi.model.Location
import com.valmetia.gaochi.model.PunchData
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.AttendanceDataViewModel
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.attendance.binder.AttendanceInfoBinder
import com.valmetia.gaochi.ui.attendance.binder.PunchInfoBinder
import com.valmetia.gaochi.ui.dialog.AttendanceAlertDialog
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.xtoast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AttendanceFragment : BaseFragment() {

    /**
     * Scoped to this fragment; calling refresh on it after a punch makes the observer below run
     * again.
     */
    private val attendanceViewModel by lazy { ViewModelProvider(this).get(AttendanceDataViewModel::class.java) }

    private val mapView by inject<MapView>(R.id.bmap_view)

    private val tvPunch by inject<TextView>(R.id.tv_punch)

    private val etRemark by inject<EditText>(R.id.et_remark)
    private val tvTextCount by inject<TextView>(R.id.tv_count_hint)
    private val layoutAttendanceRemark by inject<View>(R.id.layout_attendance_remark)
    private val vMask by inject<View>(R.id.v_mask)

    /**
     * Set once the data shows both a start and an off-work punch.
     */
    private var isPunchOffWork = false

    /**
     * Guards the one-time camera move in the location listener, so later fixes move the dot
     * without re-centring a map the user may have panned.
     */
    private var isMoveCenter = false

    /**
     * Lazy because view exists only after the layout is inflated; the cast fails if this is read
     * before that. The listener keeps the mask in step with the info panel: visible panel, visible
     * mask.
     */
    private val attendanceBinder by lazy {
        AttendanceInfoBinder(view?.findViewById<View>(R.id.item_attendance_info) as View)
            .also {
                it.setOnVisibilityChangedListener{ visibility->
                    if(visibility){
                        show(vMask)
                    }else{
                        hide(vMask)
                    }
                }
            }
    }

    /**
     * Card for the start-of-work punch, bound with type 0 below.
     */
    private val startPunchBinder by lazy {
        PunchInfoBinder(view?.findViewById<View>(R.id.item_start_work) as View)
    }

    private val endPunchBinder by lazy {
        PunchInfoBinder(view?.findViewById<View>(R.id.item_end_work) as View)
    }

    override fun getLayoutId() = R.layout.fragment_attendance

    override fun initData() {
        // Throws if the fragment is not attached; a fresh Bundle is passed, so no saved map state
        // is restored.
        mapView.onCreate(activity ?: throw NullPointerException(), Bundle())
        val map = mapView.map
        // Needed for setMyLocationData in the location listener to draw anything.
        map.isMyLocationEnabled = true

        // Flips the info panel's visibility once at start.
        attendanceBinder.toggleAttendanceInfo()

        attendanceViewModel.getLiveData().observe(this) { data ->

            mapView.setOnClickListener {
                if (attendanceBinder.isAttendanceInfoShow()) {
                    attendanceBinder.toggleAttendanceInfo()
                }
            }

            this.attendanceData = data

            attendanceBinder.bind(data)

            // Parses strings such as "09:00" and copies only hour and minute into the calendars,
            // zeroing seconds and millis, so start becomes 09:00:00.000 on the day the calendar
            // was created. If the start time fails to parse, the end time is not parsed either and
            // both calendars keep their previous values.
            try {
                val sdate = SimpleDateFormat("HH:mm").parse(data.nstalled.sdate)
                start.set(Calendar.HOUR_OF_DAY, sdate.hours)
                start.set(Calendar.MINUTE, sdate.minutes)
                start.set(Calendar.SECOND, 0)
                start.set(Calendar.MILLISECOND, 0)

                val sdate2 = SimpleDateFormat("HH:mm").parse(data.nstalled.edate)
                end.set(Calendar.HOUR_OF_DAY, sdate2.hours)
                end.set(Calendar.MINUTE, sdate2.minutes)
                end.set(Calendar.SECOND, 0)
                end.set(Calendar.MILLISECOND, 0)

            } catch (e: Exception) {

            }

            val attendance = data.attendance
            // No attendance record means no start punch yet: both cards are hidden and, with start
            // 09:00 and now 09:01, compare is 1 and the type becomes the late punch with a red
            // button; before 09:00 the type keeps its current value.
            if (attendance == null) {
                hide(startPunchBinder.itemView)
                hide(endPunchBinder.itemView)

                val compare = Date().compareTo(start.time)
                Log.i(
                    "AttendanceFragment",
                    "startTime: ${start.timeInMillis}  - ${Date().time}  - compare: $compare"
                )
                if (compare > 0) {
                    punchType = "迟到打卡"
                    tvPunch.setBackgroundResource(R.drawable.shape_round_red_4)
                }
            } else {
                // A start punch exists, so its card shows the actual time, the scheduled start and
                // the recorded address.
                show(startPunchBinder.itemView)
                startPunchBinder.bind(
                    PunchData(
                        0, attendance.sdate,
                        data.nstalled.sdate,
                        attendance.work.addtess
                    )
                )

                if (attendance.off_work == null) {
                    hide(endPunchBinder.itemView)

                    // Before the scheduled end, e.g. end 17:30 and now 17:00, compare is -1 and
                    // the punch is an early-leave one (red); at or after the end it is a normal
                    // punch (blue).
                    val compare = Date().compareTo(end.time)
                    if (compare < 0) {
                        punchType = "早退打卡"
                        tvPunch.setBackgroundResource(R.drawable.shape_round_red_4)
                    } else {
                        punchType = "正常打卡"
                        tvPunch.setBackgroundResource(R.drawable.shape_round_blue_4)
                    }
                } else {
                    // Both punches are done: the off-work card is shown and the remark box hidden.
                    show(endPunchBinder.itemView)
                    endPunchBinder.bind(
                        PunchData(
                            1, attendance.edate,
                            data.nstalled.edate,
                            attendance.off_work!!.addtess
                        )
                    )
                    hide(layoutAttendanceRemark)
                    isPunchOffWork = true
                }
            }


            val activity = activity ?: throw NullPointerException()
            // The avatar is loaded into an inflated view, and that view is turned into the bitmap
            // used for the my-location dot.
            val locationView =
                LayoutInflater.from(activity).inflate(R.layout.view_position, null)
            val ivAvatar = locationView.findViewById<ImageView>(R.id.iv_avatar)
            // The URL is the user's http base, a slash, then pic, with an empty tail when pic is
            // null.
            ivAvatar.loadAvatar("${data.user.http}/${data.user.pic ?: ""}")
            val descriptor: BitmapDescriptor = BitmapDescriptorFactory
                .fromView(locationView)
            mapView.map.setMyLocationConfiguration(
                MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL,
                    false, descriptor
                )
            )

            // Cancels a still-pending marker task from an earlier emission on the shared
            // application handler, so only the newest one runs.
            refreshMarker?.let { GaoChiApplication.handle.removeCallbacks(it) }
            // Rebuilds the bitmap from the same view 3 seconds later, so the dot shows whatever
            // the avatar view holds at that point rather than at inflation time.
            val markerTask = Runnable {
                mapView.map.setMyLocationConfiguration(
                    MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL,
                        false, BitmapDescriptorFactory
                            .fromView(locationView)
                    )
                )
            }
            refreshMarker = markerTask
            GaoChiApplication.handle.postDelayed(markerTask, 3 * 1000)

            // The configured location is "longitude,latitude": "116.40,39.91" gives LatLng(39.91,
            // 116.40). Fewer than two comma-separated parts, or a non-numeric part, throws here.
            val locations = data.nstalled.getlocation.split(",").map {
                it.toDouble()
            }

            center =
                LatLng(locations[1], locations[0])

            // The radius m is the same value the click handler uses for its containment test, so
            // the drawn circle matches the punch area.
            val mCircle: OverlayOptions = CircleOptions().center(center)
                .radius(data.nstalled.m.toInt()).stroke(Stroke(5, 0xFF2E79FF.toInt())).fillColor(0x202E79FF)
            mapView.map.addOverlay(mCircle)

            val option: OverlayOptions = MarkerOptions()
                .position(center)//设置位置
                .icon(
                    BitmapDescriptorFactory
                        .fromResource(R.mipmap.icon_attendance_center)
                ); //设置图标样式
            //在地图上添加Marker，并显示
            mapView.map.addOverlay(option)

            // Starts the per-second refresh of the button; each call re-posts itself through
            // handler.
            tiktak()
        }

        // Triggers the lazy client creation, which registers the listener before fixes start
        // arriving.
        client.start()

        // Caps the remark at 50 characters; the counter shows the current length, e.g. "12/50".
        etRemark.filters = arrayOf(InputFilter.LengthFilter(50))
        etRemark.addTextChangedListener(
            DefaultTextWatcher(
                null,
                null,
                object : AfterTextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        tvTextCount.text = "${s.toString().length}/50"
                    }
                })
        )

        tvPunch.setOnClickListener {
            // Checks run in order: no fix yet, then no data, then the distance test, so location
            // and attendanceData are non-null when the else branch dereferences them.
            when {
                location == null -> xtoast("位置信息获取中...")
                attendanceData == null -> xtoast("获取打卡信息失败, 请退出重试")
                else -> {
                    // True only when the latest fix lies inside the circle of radius m around
                    // center.
                    val isContainLocation =
                        SpatialRelationUtil.isCircleContainsPoint(
                            center,
                            attendanceData!!.nstalled.m.toInt(),
                            LatLng(location!!.lat, location!!.lng)
                        )
                    if (isContainLocation) {
                        // Only an early-leave punch asks for confirmation; late and normal punches
                        // are sent at once.
                        if (punchType == "早退打卡")
                            DialogFactory.alert()
                                .setContent("确定要打早退卡吗？")
                                .setNegativeButton("不打卡"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .setPositiveButton("确定"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                    punch()
                                }
                                .show(childFragmentManager, "alert")
                        else
                            punch()
                    } else {
                        xtoast("不在考勤范围")
                    }
                }
            }
        }

        // An empty listener still makes the mask clickable, so taps on it are consumed instead of
        // reaching the views beneath while the info panel is open.
        vMask.setOnClickListener {

        }
    }

    private fun punch() {
        // Throws if no user is logged in; the click handler guarantees location and attendanceData
        // but not the user.
        val user: User = UserLiveData.get().value!!
        val remark = etRemark.text.toString()
        // Coordinates go out as "lng,lat", the same order as the configured location; with no
        // start punch yet the attendance id is sent as an empty string. The scheduled start and
        // end strings are sent as received.
        VoidDeferredCallback(
            ApiManager.api.punch(
                user.id,
                "${location!!.lng},${location!!.lat}",
                location!!.address,
                remark,
                attendanceData!!.attendance?.id ?: "",
                attendanceData!!.nstalled.sdate,
                attendanceData!!.nstalled.edate
            )
        )
            .kromise() then {

            // Reloading makes the observer run again, which re-renders the cards and recomputes
            // the punch type.
            attendanceViewModel.refresh()

            DialogFactory.newDialog(AttendanceAlertDialog::class.java)
                .show(childFragmentManager, "alert_")
        } fail {
            // Shows the second element of the failure value as a toast.
            xtoast(it.second)
        }
    }

    // 每秒刷新打卡按钮上的时间和打卡类型
    private fun tiktak() {
        // While no start punch exists, a normal type turns into the late type as soon as the clock
        // passes start, e.g. at 09:00:01 against a start of 09:00:00.
        if (punchType == "正常打卡") {
            val work = attendanceData?.attendance?.work
            if (work == null) {

                val compare = Date().compareTo(start.time)
                Log.i(
                    "AttendanceFragment",
                    "startTime: ${start.timeInMillis}  - ${Date().time}  - compare: $compare"
                )
                if (compare > 0) {
                    punchType = "迟到打卡"

                    tvPunch.setBackgroundResource(R.drawable.shape_round_red_4)
                }
            }
        }

        // An early-leave type becomes normal once the clock reaches end; compare is 0 exactly at
        // end, so the switch happens at that instant.
        if (punchType == "早退打卡") {
            try {

                val compare = Date().compareTo(end.time)
                if (compare >= 0) {
                    punchType = "正常打卡"

                    tvPunch.setBackgroundResource(R.drawable.shape_round_blue_4)
                }
            } catch (e: Exception) {
            }
        }

        // The label is the current time, e.g. "08:59:30", followed by the punch type.
        tvPunch.text =
            "${dateFormat(System.currentTimeMillis(), "HH:mm:ss")}           $punchType"
        // Schedules the next tick one second later through handler, whose callback calls tiktak
        // again; onDestroy removes these messages.
        handler.sendEmptyMessageDelayed(0, 1000)
    }

    private var attendanceData: AttendanceData? = null

    private var punchType = "正常打卡"

    /**
     * Consumes every message by running tiktak and returning true.
     */
    private val handler = Handler { msg ->
        tiktak()
        true
    }

    /**
     * The last marker-refresh task posted to the application handler, kept so it can be cancelled.
     */
    private var refreshMarker: Runnable? = null

    /**
     * Workplace centre from the configured location; null until the first emission, and the
     * listener skips its distance log while it is null.
     */
    private var center: LatLng? = null

    /**
     * Hold today's scheduled start and end; only hour, minute, second and millisecond are
     * overwritten, so the date stays that of fragment creation.
     */
    private var start: Calendar =
        Calendar.getInstance()
    private val end: Calendar =
        Calendar.getInstance()

    /**
     * Latest converted fix; null until the first successful conversion, which is what the click
     * handler's first check waits for.
     */
    private var location: Location? = null

    private val myLocationListener: BDAbstractLocationListener =
        object : BDAbstractLocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation?) {
                // A failed conversion in Location.from leaves the previous location in place; if
                // no fix has been stored yet, this fix is skipped.
                if (bdLocation != null && mapView.map != null) {

                    try {
                        this@AttendanceFragment.location = Location.from(bdLocation)
                    } catch (e: java.lang.Exception) {
                        Log.i("TAG", e.toString())
                        if (this@AttendanceFragment.location == null) return
                    }

                    center?.let {
                        Log.i(
                            "TAG",
                            "distance: ${DistanceUtil.getDistance(
                                it,
                                LatLng(location!!.lat, location!!.lng)
                            )}"
                        )
                    }

                    // The heading comes from the raw fix while the coordinates come from the
                    // stored location, which after a failed conversion is still the previous fix.
                    val builder = MyLocationData.Builder()
                        .direction(bdLocation.direction)
                    val locData = builder.latitude(
                        location!!.lat
                    )
                        .longitude(location!!.lng)
                        .build()

                    //地图显示位置
                    mapView.map.setMyLocationData(locData)

                    // First fix only: centres the camera on the user at zoom 18.
                    if (!isMoveCenter) {
                        val builder1 = MapStatus.Builder()

                        val msu: MapStatusUpdate =
                            MapStatusUpdateFactory.newMapStatus(
                                builder1.target(LatLng(location!!.lat, location!!.lng)).zoom(18.0f)
                                    .build()
                            )

                        mapView.map.setMapStatus(msu)
                        isMoveCenter = true
                    }
                }
            }
        }

    /**
     * Lazy so it is built from activity when initData calls start, after the fragment is attached.
     */
    private val client by lazy {
        LocationClient(activity).apply {
            val option = LocationClientOption()
            option.setOpenGps(true)
            // 设置坐标系
            option.setCoorType(CoordType.BD09LL.name)
            // 设置定位间隔(毫秒)
            option.setScanSpan(1000)
            option.setOpenGps(true)
            //是否需要位置描述信息
            option.setIsNeedAddress(true)

            setLocOption(option) //用给定的LocationClientOption 设置LocationClient 参数。

            // Registered inside apply, so the listener is in place before start is called in
            // initData.
            registerLocationListener(myLocationListener)
        }
    }

    override fun onResume() {
        // Forwards the lifecycle to the map view as the map library requires.
        mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops fixes before the map is destroyed, since the listener writes to mapView.map. The
        // tick loop and any pending marker task are then cancelled so neither touches the
        // destroyed views.
        client.stop()
        mapView.map.isMyLocationEnabled = false
        mapView.onDestroy()
        handler.removeMessages(0)
        refreshMarker?.let { GaoChiApplication.handle.removeCallbacks(it) }
        super.onDestroy()
    }
}
