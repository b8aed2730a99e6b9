package com.valmetia.gaochi.model

/**
 * Every field except version_system is a String, so version numbers compare as text, not
 * numerically.
 */
data class Version(
    //主ID
    val version_id: String,
    //版本号
    val version_num: String,
    //版本类型
    val version_type: String,
    //版本特点
    val version_point: String,
    //版本记录
    val version_note: String,
    //版本更新时间
    val version_update: String,
    //版本系统
    val version_system: Int,
    //版本下载地址
    val version_url: String
)
