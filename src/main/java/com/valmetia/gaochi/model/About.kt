/*
 * Immutable record holding an about entry's id, uid, date, comment, is_del flag and title, all as
 * strings.
 */
package com.valmetia.gaochi.model

data class About(
    val id: String,
    val uid: String,
    val date: String,
    val comment: String,
    val is_del: String,
    val title: String
)
