/*
 * Holds one attendance statistic record as a data class: string fields for identity, dates, times
 * and addresses, a few nullable fields, and a list of MonthAttendance entries.
 */
package com.valmetia.gaochi.model

import java.util.ArrayList

/**
 * Equality and copy cover all 22 properties, but time is a mutable ArrayList, so its contents can
 * change after construction.
 */
data class AttendanceStatistic(
    val id: String,
    val name: String,
    val uid: String,
    val sdate: String,
    val edate: String,
    val type: Int?,
    val note: String,
    val latedate: String,
    val ledate: String?,
    val xy: String,
    val addr: String,
    val date: String,
    val a_time: String,
    val d_time: String,
    val a_addtess: String?,
    val d_addtess: String?,
    val m_sdate: String,
    val m_edate: String,
    val a_num: String,
    val ledates: String,
    val latedates: String,
    val time: ArrayList<MonthAttendance>
)
