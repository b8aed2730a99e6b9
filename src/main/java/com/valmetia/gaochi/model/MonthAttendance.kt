package com.valmetia.gaochi.model

/**
 * MonthAttendance用来保存某一个月的打卡信息
 * 是整月打卡的一种实体。
 *
 * @property date 当天时间戳
 */
data class MonthAttendance(
    val type: Int,
    val date: Long
)
