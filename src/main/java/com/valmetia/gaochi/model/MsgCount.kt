package com.valmetia.gaochi.model

/**
 * Counts of pending reminders by category; count_sum excludes fixed reminders, so it need not
 * equal the sum of the other fields.
 */
data class MsgCount(
    val count_sum: Int,//提醒消息总数（不包含固定提醒）
    val count_01: Int,//我的待阅（通知公告）
    val count_04: Int,//我的待阅（通知公告-抄送我的）
    val count_06: Int,//我的待办（公文）
    val count_07: Int,//我的待办（签报）
    val count_08: Int,//我的待办（请示）
    val count_10: Int,//抄送我的
    val count_11: Int,//使用说明
)
