package com.valmetia.gaochi.model

/**
 * 公文消息; the first 17 fields follow LastNotice.getDocument, rid and perid come with the lists.
 */
data class DocumentMessage(
    val id: String,
    val date: String,
    val type: Int,
    val title: String,
    val number: String,
    val tpltype: String?,
    val tplid: String,
    val uid: String,
    val fileid: String?,
    val editor_content: String?,
    val editor_content_url: String?,
    val pertype: String,
    val typename: String,
    val name: String,
    val pic: String,
    val flowname: String,
    val flowuser: String,
    val rid: String = "",//阅读记录id, "0" 为待办
    val perid: String? = null//发布人id
)
