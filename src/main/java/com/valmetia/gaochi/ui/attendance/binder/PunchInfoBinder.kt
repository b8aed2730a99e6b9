/*
 * Renders one punch record and classifies it as missed, late, early or normal. bind labels the
 * record, shows the scheduled time, then compares that time with punchTime. punchTime may be a
 * full date-time or a time of day only. The comparison result goes to abnormal or normal, which
 * set both the text and the background of the status label. Location views are shown or hidden
 * depending on whether location is empty.
 */
package com.valmetia.gaochi.ui.attendance.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.ktx.dateFormat
import com.common.ktx.isEmpty
import com.common.widget.components.inject
import com.common.widget.invisible
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.model.PunchData
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 打卡信息绑定器，用于显示单次打卡记录
 * 展示打卡类型、打卡时间、打卡位置和异常信息
 * 根据打卡记录的正常/异常状态显示不同的颜色标识
 *
 * @param itemView 打卡信息条目的视图
 */
class PunchInfoBinder(itemView: View) : ViewModelBinder<PunchData>(itemView) {

    private val tvPunchType: TextView by inject(R.id.tv_attendance_type)
    private val tvAbnormalInfo: TextView by inject(R.id.tv_abnormal_info)
    private val tvAttendanceTime: TextView by inject(R.id.tv_attendance_time)
    private val tvPunchTime: TextView by inject(R.id.tv_punch_time)
    private val ivPunchIcon: ImageView by inject(R.id.iv_location_icon)
    private val tvPunchLocation: TextView by inject(R.id.tv_punch_location)

    /**
     * 绑定打卡数据到视图
     * 处理不同格式的打卡时间并判断是否迟到/早退
     * 
     * @param data 打卡数据
     */
    override fun bind(data: PunchData) {
        // Type 0 is clock-in, and any other value is treated as clock-out.
        val punchType = if (data.type == 0) "上班" else "下班"
        tvPunchType.text = punchType

        // A null scheduled time shows as "--:--" here but is compared below as 00:00.
        tvAttendanceTime.text = "${punchType}时间: ${data.time ?: "--:--"}"

        if (data.punchTime.isEmpty()) {
            tvPunchTime.text = ""
            abnormal("缺卡")
        } else {
            val time = SimpleDateFormat("HH:mm").parse(data.time ?: "00:00")

            // A dash marks the "yyyy-MM-dd HH:mm:ss" form. Otherwise the value is read as
            // "HH:mm:ss".
            if (data.punchTime!!.contains("-")) {
                try {
                    val punchTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.punchTime)
                    // The scheduled hour and minute are moved onto the punch's own date with
                    // seconds and milliseconds zeroed, so only the time of day differs. E.g.
                    // schedule 09:00 and a punch at 09:05:30 give a target of 09:00:00 that same
                    // day.
                    val calendar = Calendar.getInstance()
                    calendar.time = punchTime
                    calendar.set(Calendar.HOUR_OF_DAY, time.hours)
                    calendar.set(Calendar.MINUTE, time.minutes)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)

                    tvPunchTime.text = "打卡时间: ${punchTime.time.dateFormat("HH:mm:ss")}"

                    // A negative result means the punch came after the schedule, and a positive
                    // result means it came before. Equality counts as normal for both types, so in
                    // the example above a clock-in is late.
                    val result = calendar.time.compareTo(punchTime)

                    if (data.type == 0) {
                        if (result < 0) {
                            abnormal("迟到")
                        } else {
                            normal()
                        }
                    } else {
                        if (result > 0) {
                            abnormal("早退")
                        } else {
                            normal()
                        }
                    }
                } catch (e: Exception) {
                    tvPunchTime.text = ""
                    abnormal("缺卡")
                }
            } else {
                // Both values parse onto the same base day, so comparing the Dates compares only
                // the time of day. Seconds count here, so a clock-in at 09:00:01 against 09:00 is
                // late.
                val punchTime = SimpleDateFormat("HH:mm:ss").parse(data.punchTime)
                // Unlike the full form, the raw string is shown as received.
                tvPunchTime.text = "打卡时间: ${data.punchTime}"
                val result = time.compareTo(punchTime)

                if (data.type == 0) {
                    if (result < 0) {
                        abnormal("迟到")
                    } else {
                        normal()
                    }
                } else {
                    if (result > 0) {
                        abnormal("早退")
                    } else {
                        normal()
                    }
                }
            }
        }

        // The icon and the text are toggled together so the pin never appears without an address.
        if (data.location.isEmpty()) {
            ivPunchIcon.invisible()
            tvPunchLocation.invisible()
        } else {
            ivPunchIcon.show()
            tvPunchLocation.show()
            tvPunchLocation.text = data.location
        }
    }

    /**
     * 设置异常状态显示
     * 当打卡异常时，显示红色异常标签和异常信息
     * 
     * @param msg 异常描述信息
     */
    private fun abnormal(msg: String) {
        // Both the text and the background are overwritten on every bind, so a reused view never
        // keeps a stale status.
        tvAbnormalInfo.text = msg
        tvAbnormalInfo.setBackgroundResource(R.drawable.shape_round_red_2)
    }

    /**
     * 设置正常状态显示
     * 当打卡正常时，显示绿色正常标签
     */
    private fun normal() {
        tvAbnormalInfo.text = "正常"
        tvAbnormalInfo.setBackgroundResource(R.drawable.shape_round_green_2)
    }
}
