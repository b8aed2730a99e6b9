/*
 * Shows create and join buttons and the recent meetings list. Every path opens CallActivity with a
 * dial mode and an optional meeting number. The list is read again from the stored meeting history
 * on each resume and shown in stored order. A tap on row n rejoins that row's meetingNumber in
 * join mode.
 */
package com.valmetia.gaochi.ui.meeting

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.recycler.DataRecyclerAdapter
import com.google.gson.reflect.TypeToken
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Keys
import com.valmetia.gaochi.model.MeetingHistory
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.meeting.binder.RecentMeetingViewHolder
import com.valmetia.gaochi.ui.video.CallActivity

/**
 * Video meetings: create or join one (CallActivity with dial_mode 0 or 1) and the recent
 * meetings; tapping one opens the join page with its number.
 */
class VideoMeetingActivity : BaseActivity() {
    /**
     * Each row holder gets rejoin as its click callback and reports its adapter position.
     */
    private val adapter: DataRecyclerAdapter<MeetingHistory, RecentMeetingViewHolder> = DataRecyclerAdapter(R.layout.item_recent_meeting) { RecentMeetingViewHolder(it, ::rejoin) }

    override fun getLayoutId() = R.layout.activity_video_meeting

    override fun onInitView() {
        super.onInitView()
        backTitle(getString(R.string.video_meeting))
        findViewById<View>(R.id.btn_create_meeting).setOnClickListener { dial(0, null) }
        findViewById<View>(R.id.btn_join_meeting).setOnClickListener { dial(1, null) }
        findViewById<RecyclerView>(R.id.rv_recent_meetings).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.data.clear()
        // Reading again on every resume picks up entries added while another screen was on top. If
        // nothing is stored, the list is empty.
        adapter.data.addAll(DataProvider.getModel(Keys.MEETING_HISTORY, object : TypeToken<List<MeetingHistory>>() {}) ?: emptyList())
        adapter.notifyDataSetChanged()
    }

    /**
     * position indexes adapter.data, which was filled on the last resume.
     */
    private fun rejoin(position: Int) = dial(1, adapter.data[position].meetingNumber)

    private fun dial(mode: Int, number: String?) {
        // Create passes a null number, so CallActivity gets the NEW_MEETING_NUMBER extra with no
        // value.
        startActivity(Intent(this, CallActivity::class.java).putExtra(Keys.DIAL_MODE, mode).putExtra(Keys.NEW_MEETING_NUMBER, number))
    }
}
