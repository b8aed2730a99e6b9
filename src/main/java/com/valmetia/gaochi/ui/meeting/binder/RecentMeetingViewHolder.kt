/*
 * Shows one meeting-history row with its meeting number, meeting name and join date, and reports
 * any tap on the row through the position callback.
 */
package com.valmetia.gaochi.ui.meeting.binder

import android.view.View
import android.widget.TextView

import com.common.ktx.dateFormat
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.MeetingHistory

class RecentMeetingViewHolder(
  itemView: View,
  private val listener: (Int) -> Unit
) : DataViewHolder<MeetingHistory>(itemView) {

  private val tvMeetingRoom: TextView by inject(R.id.tv_meeting_room)
  private val tvMeetingNumber: TextView by inject(R.id.tv_meeting_number)
  private val tvTime: TextView by inject(R.id.tv_date)

  init {
    itemView.setOnClickListener(this)
  }

  /**
   * Passes the holder's current adapterPosition rather than the position given to bind, so the
   * index still matches the list after items shift.
   */
  override fun onClick(v: View) {
    listener.invoke(adapterPosition)
  }

  override fun bind(data: MeetingHistory, position: Int) {
    tvMeetingNumber.text = data.meetingNumber
    tvMeetingRoom.text = data.meetingName
    // The "MM-dd" pattern keeps only month and day, so a join time on the fifth of March shows as
    // 03-05 with no year or time.
    tvTime.text = data.joinTimeBegin.dateFormat("MM-dd")
  }
}
