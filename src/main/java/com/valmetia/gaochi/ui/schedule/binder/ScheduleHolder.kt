/*
 * Binds one ScheduleModel into a clickable list row and reports taps by position through the
 * listener given to the constructor. bind checks the conference first and uses workDate only when
 * conference is null. If both are null nothing is written, so the views keep whatever they held
 * before. Conference times are shortened by getTime to their last space-separated part, and work
 * dates get an all-day label when they have no end date.
 */
package com.valmetia.gaochi.ui.schedule.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.recycler.DataViewHolder
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.ScheduleModel

internal class ScheduleHolder(
    itemView: View,
    private val listener: (Int) -> Unit,
) : DataViewHolder<ScheduleModel>(itemView), View.OnClickListener {

    private val tvScheduleType: TextView by inject(resId = R.id.tv_schedule_type)
    private val tvSubject: TextView by inject(resId = R.id.tv_subject)
    private val tvScheduleTime: TextView by inject(resId = R.id.tv_schedule_time)
    private val tvLocation: TextView by inject(resId = R.id.tv_schedule_location)
    private val ivLocationIcon: ImageView by inject(resId = R.id.iv_icon_location)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // adapterPosition is read when the tap happens, so the listener gets the row's current
        // position rather than the position passed to bind.
        listener.invoke(adapterPosition)
    }

    override fun bind(data: ScheduleModel, position: Int) {
        if(data.conference != null){
            tvScheduleType.text = "会议"
            tvSubject.text = data.conference!!.subject
            // Each end is trimmed to its time part: "Mon 09:00" and "Mon 10:30" give
            // "09:00-10:30", and a null date adds nothing, giving "09:00-".
            tvScheduleTime.text = getTime(data.conference!!.startdate) + "-" + getTime(data.conference!!.enddate)
            // The location views are shown again here because the work-date branch hides them on
            // the same holder.
            tvLocation.show()
            ivLocationIcon.show()
            tvLocation.text = data.conference!!.conferenceroom
            tvScheduleType.setBackgroundResource(R.drawable.shape_round_blue_2)
        }else if(data.workDate != null)  {
            tvScheduleType.text = "日程"
            tvSubject.text = data.workDate!!.content
            // An empty or null end date selects the fixed all-day label; otherwise only the start
            // date is shown.
            tvScheduleTime.text = if (data.workDate!!.enddate.isNullOrEmpty()) "全天" else data.workDate!!.startdate.toString()
            tvLocation.hide()
            ivLocationIcon.hide()
            tvScheduleType.setBackgroundResource(R.drawable.shape_round_yellow_2)
        }
    }

    /** Returns the last non-empty space-separated part of [date], or [date] itself if there is none. */
    private fun getTime(date: String?): String {
        if (date == null) {
            return ""
        }
        // Splitting on single spaces leaves empty parts wherever spaces repeat, so findLast skips
        // them; an empty or all-space string has no such part and is returned unchanged.
        val lastTime: String = date.split(" ").findLast { it.isNotEmpty() } ?: return date
        return lastTime
    }
}
