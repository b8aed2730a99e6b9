/*
 * Holds one meeting record between a sender id and a receiver id, where only message may be null.
 */
package com.valmetia.gaochi.model

data class Meeting(val id: String, val sender_id: String, val receiver_id: String,
                   val message: String?, val status: String, val type: String, val date: String)
