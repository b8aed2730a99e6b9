package com.valmetia.gaochi.model

/**
 * 最近联系人实体类
 */
data class RecentContactEntry(
    val id: String,
    val time: String,
    val name: String,
    val phone: String,
    val pic: String?,
    val position: String,
    val http: String,
    val departmen: String,
    val departmentid: String,
    val uid: String
){
    // 转换为通讯录联系人
    fun convertToContact() = Contact(id, time, name, phone, pic,position,http,departmen,departmentid)
}
