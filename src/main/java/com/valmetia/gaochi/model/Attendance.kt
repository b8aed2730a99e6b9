/*
 * Holds one attendance record as strings, with a required work Punch and an optional off_work
 * Punch.
 */
package com.valmetia.gaochi.model

/**
 * The nullable fields, such as edate, type, ledate and m_edate, may be absent.
 */
data class Attendance(
    val id: String,
    val name: String,
    val uid: String,
    val sdate: String,
    val edate: String?,
    val type: String?,
    val note: String,
    val latedate: String,
    val ledate: String?,
    val date: String,
    val a_time: String,
    val d_time: String,
    val m_sdate: String,
    val m_edate: String?,
    val addr: String,
    val work: Punch,
    val off_work: Punch?
)
