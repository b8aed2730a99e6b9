package com.valmetia.gaochi.model

/**
 * 会议历史记录
 */
data class MeetingHistory(
    val meetingId: String,
    val timeBegin: Long,
    val timeEnd: Long,
    val duration: Long,
    val displayName: String,
    val callNumber: String,
    val joinTimeBegin: Long,
    val meetingName: String,
    val meetingNumber: String)
