package com.valmetia.gaochi.model

/**
 * Dates and times are kept as raw strings; enddate may be null when no end time exists.
 */
data class WorkDate(
    //主ID
    val id: String,
    //班次
    val otype: String,
    //上班开始时间
    val startdate: String,
    //上班结束时间
    val enddate: String?,
    //预约内容
    val content: String,
    //预约日期
    val date: String,
    //用户ID
    val uid: String,
    //当日工作时间
    val workdate: String
)
