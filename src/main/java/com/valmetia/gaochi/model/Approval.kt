/*
 * Immutable approval record holding every field as a string, where only title may be null.
 */
package com.valmetia.gaochi.model

data class Approval(
    val id: String,
    val number: String,
    val typeid: String,
    val tplid: String,
    val title: String?,
    val uid: String,
    val date: String,
    val type: String
)
