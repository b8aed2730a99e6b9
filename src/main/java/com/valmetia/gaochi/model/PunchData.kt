/*
 * Pairs an integer type with three nullable strings, so punchTime, time or location may each be
 * absent.
 */
package com.valmetia.gaochi.model

data class PunchData(
    val type: Int,
    val punchTime: String?,
    val time: String?,
    val location: String? //打卡位置
)
