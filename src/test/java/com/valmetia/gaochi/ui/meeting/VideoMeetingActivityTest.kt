/*
 * Opens VideoMeetingActivity with one stored meeting in its history. It checks that the recent
 * list shows the meeting's room and that the create button starts CallActivity in dial mode 0. It
 * also checks that tapping the row starts it in mode 1 with the stored meeting number.
 */
package com.valmetia.gaochi.ui.meeting

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Keys
import com.valmetia.gaochi.model.MeetingHistory
import com.valmetia.gaochi.ui.video.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoMeetingActivityTest {

    @Test
    fun showsRecentMeetingsAndOpensTheDialScreen() {
        DataProvider.putModel(Keys.MEETING_HISTORY, listOf(
            MeetingHistory("m1", 1L, 2L, 1L, "Alice", "90000123", 1_600_000_000_000L, "Weekly", "90000123")))
        val activity = Robolectric.buildActivity(VideoMeetingActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_recent_meetings)
        // RecyclerView makes no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Weekly", row.findViewById<TextView>(R.id.tv_meeting_room).text.toString())

        activity.findViewById<android.view.View>(R.id.btn_create_meeting).performClick()
        // nextStartedActivity takes the start off the queue, so the later call sees only the
        // rejoin.
        val create = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, create.component!!.className)
        assertEquals(0, create.getIntExtra(Keys.DIAL_MODE, -1))

        row.performClick()
        val rejoin = shadowOf(activity).nextStartedActivity
        assertEquals(1, rejoin.getIntExtra(Keys.DIAL_MODE, -1))
        assertEquals("90000123", rejoin.getStringExtra(Keys.NEW_MEETING_NUMBER))
    }
}
