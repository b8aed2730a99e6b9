/*
 * Stores a contact whose time and departmentid are non-null; converting back to Contact passes
 * every field through unchanged.
 */
package com.valmetia.gaochi.model

data class ContactEntry(val id: String, val time: String, val name: String, val phone: String, val pic: String?, val position: String,
                        val http: String, val departmen: String, val departmentid: String) {
    fun convertToContact(): Contact {
        return Contact(id, time, name, phone, pic, position, http, departmen, departmentid)
    }
}
