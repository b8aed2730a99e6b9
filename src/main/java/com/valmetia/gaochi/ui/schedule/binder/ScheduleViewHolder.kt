/*
 * Fills a schedule row from a ScheduleModel through the ViewModelBinder base, using the same view
 * ids as ScheduleHolder but without any click handling. A conference takes priority over a work
 * date, and if both are null nothing is written. Unlike ScheduleHolder, it shows times as given
 * and always shows the work date's start.
 */
package com.valmetia.gaochi.ui.schedule.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.model.ScheduleModel

internal class ScheduleViewHolder(itemView: View) : ViewModelBinder<ScheduleModel>(itemView) {

    private val tvScheduleType: TextView by inject(resId = R.id.tv_schedule_type)
    private val tvSubject: TextView by inject(resId = R.id.tv_subject)
    private val tvScheduleTime: TextView by inject(resId = R.id.tv_schedule_time)
    private val tvLocation: TextView by inject(resId = R.id.tv_schedule_location)
    private val ivLocationIcon: ImageView by inject(resId = R.id.iv_icon_location)

    override fun bind(data: ScheduleModel) {
        if(data.conference != null){
            tvScheduleType.text = "会议"
            tvSubject.text = data.conference!!.subject
            // Start and end are joined untrimmed, so "Mon 09:00" and "Mon 10:30" show as "Mon
            // 09:00-Mon 10:30".
            tvScheduleTime.text = data.conference!!.startdate + "-" + data.conference!!.enddate
            tvLocation.show()
            ivLocationIcon.show()
            tvLocation.text = data.conference!!.conferenceroom
            tvScheduleType.setBackgroundResource(R.drawable.shape_round_blue_2)
        }else if(data.workDate != null)  {
            tvScheduleType.text = "日程"
            tvSubject.text = data.workDate!!.content
            // This branch has no all-day check, so the start date is shown even when the end date
            // is empty.
            tvScheduleTime.text = data.workDate!!.startdate.toString()
            // Each bind sets visibility in both branches, because the views may still carry the
            // state set by the previous item.
            tvLocation.hide()
            ivLocationIcon.hide()
            tvScheduleType.setBackgroundResource(R.drawable.shape_round_yellow_2)
        }
    }
}
