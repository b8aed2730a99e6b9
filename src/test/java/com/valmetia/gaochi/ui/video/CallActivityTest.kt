/*
 * Drives CallActivity through Robolectric the way users reach it: created from the meetings
 * screen, joined by number with dial_mode 1, and opened by an incoming call. A bus subscriber
 * turns each call report into one line of state, remote URI and disconnect reason, and the tests
 * wait for these lines with nextState while the main looper runs. The screens, the dialogs and the
 * stored meeting history are then checked against those reports.
 */
package com.valmetia.gaochi.ui.video

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Keys
import com.valmetia.gaochi.model.MeetingHistory
import com.valmetia.gaochi.ui.meeting.VideoMeetingActivity
import com.valvirex.bus.BusProbe
import com.valvirex.module.call.data.CallSession
import com.valvirex.sdk.otf.NemoSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import vulture.module.call.sdk.CallSdkJni
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The dial screen as MainActivity, VideoMeetingActivity and an offered call open it; the call
 * engine is the stand-in behind NemoSDK, which the app starts.
 */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * The queue is filled from the bus and drained by the test thread, so it is a blocking queue;
     * nothing clears it, so a report one check leaves unread is what the next check gets.
     */
    private val states = LinkedBlockingQueue<String>()

    @Before
    fun observeCalls() {
        // the session changes after it is posted, so each report is read as it comes
        NemoSDK.getInstance().messageBus.observe(3004).subscribe {
            (it.`object` as CallSession).let { s -> states.add("${s.state} ${s.remoteUri} ${s.disconnectReason}") }
        }
    }

    /**
     * Each round idles the main looper, so main-thread work that leads to the next report can run,
     * then polls for 10 ms; 500 rounds give up after roughly five seconds of waiting.
     */
    private fun nextState(): String {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // repeat is inline, so this return leaves nextState itself with the report, not just
            // the current round.
            states.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no call state")
    }

    /**
     * The activity is built straight from an intent whose only extra is dial_mode, and it is taken
     * through setup.
     */
    private fun dial(mode: Int) = Robolectric.buildActivity(CallActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CallActivity::class.java).putExtras(bundleOf("dial_mode" to mode))).setup().get()

    private fun nextOffer(): Intent {
        var offer: Intent? = null
        BusProbe.await {
            // Reading nextStartedActivity removes the intent from the shadow's record, so the
            // elvis keeps the first one found across retries.
            offer = offer ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            offer != null
        }
        return offer!!
    }

    /** Back once the call is connected hangs it up; the dial fragment takes the press, so the screen stays. */
    private fun hangUpWithBack(activity: CallActivity) {
        // Back must wait until onCallState has handled the connection; before that connectedAt is
        // 0, the fragment's onBackPressed returns false and the activity would finish.
        BusProbe.await { activity.findViewById<TextView>(R.id.tv_call_state).text.startsWith("会议中") }
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun meetingCreatedFromVideoMeetingsIsInRecentMeetingsAsBackEndsIt() {
        // The meetings screen is kept as a controller so it can be stopped while the call runs and
        // resumed later.
        val meetings = Robolectric.buildActivity(VideoMeetingActivity::class.java).setup()
        meetings.get().findViewById<View>(R.id.btn_create_meeting).performClick()
        // The intent the create button started is replayed, so the call screen gets exactly the
        // extras the meetings screen set.
        val activity = Robolectric.buildActivity(CallActivity::class.java, shadowOf(meetings.get()).nextStartedActivity).setup().get()
        meetings.pause().stop()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_join_meeting).visibility)
        activity.findViewById<EditText>(R.id.et_meeting_subject).setText("Weekly")
        activity.findViewById<EditText>(R.id.et_meeting_password).setText("123")
        activity.findViewById<Button>(R.id.btn_create).performClick()
        assertTrue(nextState().startsWith("CALL_STATE_CONNECTING"))
        // The second report is the connected one, and its second word is the number of the new
        // meeting, which the history row must show.
        val meeting = nextState().split(" ")[1]
        hangUpWithBack(activity)

        // back on 最近会议 before the engine reports the end
        meetings.restart().resume()
        val list = meetings.get().findViewById<RecyclerView>(R.id.rv_recent_meetings)
        // A RecyclerView binds rows only after it is measured and laid out, so this is done here
        // at 1000 by 1000; position 0 is the newest entry, since keepInHistory puts new entries
        // first.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The room column shows Weekly because the subject was not empty; with a blank subject
        // keepInHistory would store the meeting number in both places.
        assertEquals("Weekly" to meeting, row.findViewById<TextView>(R.id.tv_meeting_room).text.toString() to
            row.findViewById<TextView>(R.id.tv_meeting_number).text.toString())
        // the report that follows adds no second entry
        assertTrue(nextState().startsWith("CALL_STATE_DISCONNECTED"))
        BusProbe.await { activity.findViewById<TextView>(R.id.tv_call_state).text == "会议已结束" }
        // onBackPressed already set connectedAt to 0, so the disconnect report skips keepInHistory
        // and the stored list still holds one entry.
        assertEquals(1, DataProvider.getModel(Keys.MEETING_HISTORY, object : TypeToken<List<MeetingHistory>>() {})!!.size)
        // With no connected call left, the fragment declines the press and the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun joinsAMeetingOnlyWithANumber() {
        val activity = dial(1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_create_meeting).visibility)
        val join = activity.findViewById<Button>(R.id.btn_join)
        // Two spaces count as no number, so joining stays disabled until a real number is typed.
        activity.findViewById<EditText>(R.id.et_meeting_number).setText("  ")
        assertFalse(join.isEnabled)
        activity.findViewById<EditText>(R.id.et_meeting_number).setText("90000123")
        activity.findViewById<EditText>(R.id.et_call_password).setText("456")
        assertTrue(join.isEnabled)
        join.performClick()
        val connecting = nextState()
        // The report itself is the failure message, so a wrong state or number shows in the test
        // output.
        assertTrue(connecting, connecting.startsWith("CALL_STATE_CONNECTING 90000123"))
        assertTrue(nextState().startsWith("CALL_STATE_CONNECTED 90000123"))
        hangUpWithBack(activity)
        assertTrue(nextState().startsWith("CALL_STATE_DISCONNECTED"))
    }

    @Test
    fun offeredCallIsRefusedOrAnsweredFromTheDialog() {
        // The engine raises a call from Bob, and the app responds by starting an activity, which
        // nextOffer picks up.
        CallSdkJni.incomingCall("Bob", "10000002")
        val controller = Robolectric.buildActivity(CallActivity::class.java, nextOffer()).setup()
        val ask = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(ask).message.contains("Bob"))
        // In this dialog the positive button refuses, and the report that follows ends with the
        // reason busy.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val refused = nextState()
        assertTrue(refused, refused.startsWith("CALL_STATE_DISCONNECTED") && refused.endsWith(" busy"))

        // a second offer reaches the open screen as a new intent
        CallSdkJni.incomingCall("Carol", "10000003")
        controller.newIntent(nextOffer())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("CALL_STATE_CONNECTED 10000003 null", nextState())
    }
}
