/*
 * Fills a monthly attendance statistics card from an AttendanceStatistic. bind writes the punch
 * days and the early-leave and late counts with unit suffixes, and it writes their totals exactly
 * as given. The month label is set only through setDate, because bind never touches it.
 */
package com.valmetia.gaochi.ui.attendance.binder

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.model.AttendanceStatistic

/**
 * 月度考勤统计绑定器
 * 用于显示员工月度考勤统计数据
 * 包括出勤天数、早退次数及时长、迟到次数及时长等信息
 * 以可视化方式展示员工的月度考勤情况
 *
 * @param itemView 月度考勤统计卡片的视图
 */
class MonthAttendanceBinder(itemView: View) : ViewModelBinder<AttendanceStatistic>(itemView) {
    private val tvAttendanceMonth: TextView by inject(R.id.tv_attendance_month)
    private val tvPunchDays: TextView by inject(R.id.tv_punch_days)
    private val tvLeaveEarlyCount: TextView by inject(R.id.tv_leave_early_count)
    private val tvLeaveEarlyTotal: TextView by inject(R.id.tv_leave_early_total)
    private val tvLaterCount: TextView by inject(R.id.tv_later_count)
    private val tvLaterTotal: TextView by inject(R.id.tv_later_total)

    /**
     * 绑定月度考勤统计数据到视图
     * 
     * @param data 月度考勤统计数据
     */
    override fun bind(data: AttendanceStatistic) {
        // Counts get unit suffixes, e.g. a_num 22 shows "22天" and ledate 3 shows "3次".
        tvPunchDays.text = "${data.a_num}天"
        tvLeaveEarlyCount.text = "${data.ledate}次"
        // Totals are assigned as plain strings with no suffix or formatting added.
        tvLeaveEarlyTotal.text = data.ledates
        tvLaterCount.text = "${data.latedate}次"
        tvLaterTotal.text = data.latedates
    }

    /**
     * 设置统计月份显示文本
     * 
     * @param date 日期字符串
     */
    fun setDate(date: String) {
        // Independent of bind, so the two may be called in either order.
        tvAttendanceMonth.text = date
    }

}
