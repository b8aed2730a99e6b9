/*
 * Binds an AttendanceData record onto a collapsible attendance card. bind fills in the avatar, the
 * user name, the group name, the work times, the address and the radius. Tapping either the user
 * header or the detail panel flips that panel between shown and hidden. toggleAttendanceInfo reads
 * the panel's current visibility and inverts it. It also rotates the arrow to match and reports
 * the new state through the optional listener. isAttendanceInfoShow queries the same panel state,
 * so the panel's visibility is the only expand/collapse state the binder keeps.
 */
package com.valmetia.gaochi.ui.attendance.binder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.round.RoundedImageView
import com.common.widget.hide
import com.common.widget.isHide
import com.common.widget.isShow
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.app.base.ViewModelBinder
import com.valmetia.gaochi.model.AttendanceData

/**
 * 考勤组信息绑定器，用于显示和管理考勤组信息卡片
 * 负责展示考勤组的基本信息，包括用户头像、考勤组名称、上下班时间等
 * 并处理信息卡片的展开/收起状态切换
 *
 * @param itemView 考勤组信息卡片的视图
 */
class AttendanceInfoBinder(itemView: View) : ViewModelBinder<AttendanceData>(itemView) {
    private val rivAvatar: RoundedImageView by inject(R.id.riv_avatar)
    private val tvUsername: TextView by inject(R.id.tv_username)
    private val tvGroupName: TextView by inject(R.id.tv_attendance_group)
    private val tvGroupInfo: TextView by inject(R.id.tv_attendance_group_info)
    private val tvStartTime: TextView by inject(R.id.tv_start_work_time)
    private val tvEndTime: TextView by inject(R.id.tv_end_work_time)
    private val tvAttendancePosition: TextView by inject(R.id.tv_attendance_location)
    private val tvAttendanceBoundary: TextView by inject(R.id.tv_attendance_boundary)

    private val ivArrow: ImageView by inject(R.id.iv_arrow)
    private val llAttendanceInfo: LinearLayout by inject(R.id.ll_attendance_info)
    
    /**
     * Stays null until setOnVisibilityChangedListener is called, so toggles before then still
     * change the panel and arrow but notify nobody. Only one listener is held, and a later call
     * replaces the earlier one.
     */
    private var onVisibilityChangedListener: ((Boolean) -> Unit)? = null

    init {
        // Both the header and the panel itself route to the same toggle, so tapping an expanded
        // panel collapses it again.
        findView<View>(R.id.cl_attendance_user).setOnClickListener {
            toggleAttendanceInfo()
        }
        llAttendanceInfo.setOnClickListener {
            toggleAttendanceInfo()
        }
    }

    /**
     * 绑定考勤组数据到视图
     * 
     * @param data 考勤组数据
     */
    override fun bind(data: AttendanceData) {
        // The avatar address is built by joining http and pic with a slash, e.g. http "base" and
        // pic "p.png" give "base/p.png".
        rivAvatar.loadAvatar(data.user.http + "/" + data.user.pic)
        tvUsername.text = data.user.name
        tvGroupName.text = "考勤组: ${data.nstalled.name}"
        tvGroupInfo.text = "考勤组: ${data.nstalled.name}"
        tvStartTime.text = "上班时间：${data.nstalled.sdate}"
        tvEndTime.text = "下班时间：${data.nstalled.edate}"
        // A null address shows as empty text.
        tvAttendancePosition.text = data.nstalled.address ?: ""
        // The radius m gets a meters suffix, e.g. 300 becomes "300米以内".
        tvAttendanceBoundary.text = data.nstalled.m.toString() + "米以内"
    }
    
    /**
     * 切换考勤信息的显示/隐藏状态
     * 同时更新箭头方向和触发可见性变化回调
     */
    fun toggleAttendanceInfo() {
        // An arrow rotation of 180 degrees marks the expanded state and 0 marks the collapsed
        // state. The listener receives the state after the change.
        if (llAttendanceInfo.isHide()) {
            llAttendanceInfo.show()
            ivArrow.rotation = 180f
            onVisibilityChangedListener?.invoke(true)
        } else {
            llAttendanceInfo.hide()
            ivArrow.rotation = 0f
            onVisibilityChangedListener?.invoke(false)
        }
    }
    
    /**
     * 获取考勤信息当前的显示状态
     * 
     * @return true表示显示，false表示隐藏
     */
    fun isAttendanceInfoShow(): Boolean {
        return llAttendanceInfo.isShow()
    }
    
    /**
     * 设置可见性变化监听器
     * 当考勤信息的显示状态改变时会调用此监听器
     * 
     * @param listener 可见性变化回调函数，参数为当前是否可见
     */
    fun setOnVisibilityChangedListener(listener: (Boolean) -> Unit) {
        this.onVisibilityChangedListener = listener
    }
}
