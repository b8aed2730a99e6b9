package com.valmetia.gaochi.model

/**
 * is_status is var so read state can be updated in place.
 */
data class SysMsg(
    val message_title: String,//消息标题
    val message_content: String,//消息内容
    val create_time: Long,//数据创建时间
    var is_status: Int,//已读状态
    val type: Int,//消息类型
    val data_id: String,//工作台或审批的 wid
    val annex: String,//工作台或审批的 附件
    val approval: Int?//审批状态
)
