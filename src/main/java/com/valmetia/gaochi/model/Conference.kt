/*
 * Holds one conference record as read-only fields; only enddate is nullable, and being a data
 * class gives value equality and copy.
 */
package com.valmetia.gaochi.model

data class Conference(val id: String, val title: String, val subject: String, val content: String, val appperson: Int, val date: String, val attendance: String, val startdate: String,
                      val enddate: String?, val conferenceroom: String, val type: String, val uid: String, val otype: String, val staffid: String, val recorduser: String)
