package com.valmetia.gaochi.model

/**
 * Every field is a String, so year and month need parsing before arithmetic.
 */
data class Salary(
    val wid: String,         // id
    val sdate: String,       // 起始时间
    val edate: String,       // 结束时间
    val year: String,        // 年
    val month: String,       // 月
    val content: String,     // 内容
    val uid: String,         // 上传用户id
    val title: String,       // 标题
    val type: String,        // 类型
    val date: String         // 时间
)
