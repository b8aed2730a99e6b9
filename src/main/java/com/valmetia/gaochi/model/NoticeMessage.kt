package com.valmetia.gaochi.model

/**
 * 消息提醒实体类
 */
data class NoticeMessage(
    val id: String,// 同type类型下的业务id
    val date: String,
    val type: Int,// 消息类型
    val title: String,
    val pic: String,// ""或图片地址
    val read_num: String,// 已读总数
    val notnum: Int = 0, // 待办类型消息未阅读数
    val num: Int = 0,
    val name: String, // 发送者的部门，子类型
)
