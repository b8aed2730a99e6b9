/*
 * Holds one record as text fields; only sdate can be reassigned, and only address may be null.
 */
package com.valmetia.gaochi.model

data class Nstalled(
    val id: String,
    val name: String,
    val user: String,
    val m: String,
    val address: String?,
    val getlocation: String,
    var sdate: String,
    val edate: String,
    val type: String,
    val date: String
)
