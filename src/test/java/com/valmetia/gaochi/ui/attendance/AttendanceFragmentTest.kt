/*
 * Tests the punch screen of MyAttendanceActivity against OfficeStandIn data whose first group is
 * set to 00:00–23:59, so any punch-in counts as late and any punch-out as early. The device
 * position comes from gaochi.location system properties set by at. Each test reads today's stored
 * record back through ApiManager to check what a punch saved. Setup waits until the map holds two
 * overlays and location data.
 */
package com.valmetia.gaochi.ui.attendance

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.Attendance
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The attendance tab against the stand-in, its group working 00:00–23:59 so any punch-in is late and any punch-out early. */
@RunWith(RobolectricTestRunner::class)
class AttendanceFragmentTest {
    private lateinit var user: User
    private lateinit var screen: View

    @Before
    fun openTheScreen() {
        OfficeStandIn.fresh()
        // fresh() runs before this edit, and login is called with fresh = false, so the edited
        // times are in place when the screen opens.
        OfficeStandIn.db().getAsJsonObject("attendance").getAsJsonArray("groups")[0].asJsonObject.apply {
            addProperty("sdate", "00:00")
            addProperty("edate", "23:59")
        }
        user = OfficeStandIn.login(fresh = false)
        // Starts 450 m north of the centre, inside the 500 m circle checked below.
        at(450.0)
        screen = Robolectric.buildActivity(MyAttendanceActivity::class.java).setup().get().window.decorView
        idleUntil { map().overlays.size == 2 && map().locationData != null }
    }

    @After
    fun stop() {
        OfficeStandIn.forget()
        listOf("lat", "lng", "address").forEach { System.clearProperty("gaochi.location.$it") }
    }

    /** The device reports a position the given metres north of the group's centre. */
    private fun at(metres: Double) {
        // Dividing by 111194.93 metres per degree of latitude turns metres into degrees. For
        // example, 450 m adds about 0.004047° to 39.916527, while longitude stays at the centre's
        // value.
        System.setProperty("gaochi.location.lat", (39.916527 + metres / 111194.93).toString())
        System.setProperty("gaochi.location.lng", "116.397128")
        System.setProperty("gaochi.location.address", "东长安街${metres.toInt()}米")
        // Advances the main looper by one second so that pending location work runs after the new
        // values are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun map() = screen.findViewById<MapView>(R.id.bmap_view).map

    private fun todaysRecord(): Attendance? {
        var data: com.valmetia.gaochi.model.AttendanceData? = null
        // idleUntil keeps the looper running until the callback fills data. The record's note and
        // off_work then show what the punches stored.
        DeferredCallback(ApiManager.api.attendanceData(user.id, user.token)).kromise().then { data = it }
        idleUntil { data != null }
        return data!!.attendance
    }

    private fun punch() {
        screen.findViewById<TextView>(R.id.tv_punch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The group on the map; a punch 450 m from the centre is stored with its remark and shown, one from 550 m is refused. */
    @Test
    fun punchInsideTheCircleIsStoredAndShownOutsideIsRefused() {
        assertEquals(listOf("张伟", "考勤组: 总部考勤组"), texts(screen.findViewById(R.id.cl_attendance_user)))
        val circle = map().overlays[0] as CircleOptions
        assertEquals(listOf(39.916527, 116.397128, 500.0), listOf(circle.center.latitude, circle.center.longitude, circle.radius.toDouble()))
        // Shifting the colour right by 24 bits leaves only its alpha, so 0xFF means the circle's
        // border is fully opaque.
        assertEquals(0xFF, circle.stroke.color ushr 24)
        assertEquals(circle.center, (map().overlays[1] as MarkerOptions).position)
        assertTrue(screen.findViewById<TextView>(R.id.tv_punch).text.endsWith("迟到打卡"))

        screen.findViewById<EditText>(R.id.et_remark).setText("到岗")
        punch()
        idleUntil { screen.findViewById<View>(R.id.item_start_work).visibility == View.VISIBLE }
        // The group starts at 00:00, so the punch-in is marked late and the card shows that start
        // time.
        assertEquals(listOf("上班", "迟到", "上班时间: 00:00"), texts(screen.findViewById(R.id.item_start_work)).take(3))
        assertEquals("东长安街450米", texts(screen.findViewById(R.id.item_start_work)).last())
        // After a successful punch, a dialog with a confirm button is showing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm) != null)
        assertEquals("到岗", todaysRecord()!!.note)

        // At 550 m the device is 50 m beyond the 500 m radius, so the punch is refused with a
        // toast and no punch-out is stored.
        at(550.0)
        punch()
        assertEquals("不在考勤范围", ShadowToast.getTextOfLatestToast())
        assertNull(todaysRecord()!!.off_work)
    }

    /** Punching out before the end time asks first: declining sends nothing, confirming stores an early leave. */
    @Test
    fun earlyLeaveIsConfirmedFirst() {
        punch()
        idleUntil { screen.findViewById<TextView>(R.id.tv_punch).text.endsWith("早退打卡") }
        punch()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("确定要打早退卡吗？", ask.findViewById<TextView>(R.id.tv_msg_content).text.toString())
        // Cancelling must send nothing, which the null off_work after idling confirms.
        ask.findViewById<TextView>(R.id.tv_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(todaysRecord()!!.off_work)

        punch()
        // The next punch opens the same question again. Confirming it stores the punch-out and
        // shows the end card marked early.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        idleUntil { screen.findViewById<View>(R.id.item_end_work).visibility == View.VISIBLE }
        assertEquals(listOf("下班", "早退"), texts(screen.findViewById(R.id.item_end_work)).take(2))
        assertTrue(todaysRecord()!!.off_work != null)
    }
}
