package com.valmetia.gaochi.model

/**
 * Per-category counts arrive as Strings while all and document_read are Ints; convert before
 * combining them.
 */
data class NoticeStatistics(
    val document_num: String,
    //公文
    val work_num: String,
    //签报
    val notice_num: String,
    //请示/告知
    val notice_num_2: String,
    //请示/告知 的未读数
    val big_num: String,
    //每日报告
    val all: Int,
    //总未读数
    val document_read: Int
    //文档数量
)
