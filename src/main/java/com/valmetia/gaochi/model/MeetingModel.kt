package com.valmetia.gaochi.model

/**
 * 发起会议Model
 *
 * @property requirePassword 是否需要密码
 */
data class MeetingModel(
    val meetingName: String,
    val enterpriseId: String,
    val requirePassword: Boolean,
    val password: String?
)
