/*
 * Holds one workflow message record as an immutable Kotlin data class.
 */
package com.valmetia.gaochi.model

/**
 * Only tplid may be null; notnum, num, step and perid take defaults when callers omit them.
 */
data class WorkFlowMessage(
    val id: String,
    val date: String,
    val type: Int,
    val title: String,
    val number: String,
    val typeid: String,
    val tplid: String?,
    val uid: String,
    val types: String,
    val name: String,
    val pertype: String,
    val notnum: Int = 0,
    val num: Int = 0,
    val typename: String,
    val pic: String,
    val flowname: String,
    val flowuser: String,
    val step: String = "",
    val perid: String = ""
)
