/*
 * Carries one contact, with a mutable name, and maps it field by field to ContactEntry or
 * RecentContactEntry, replacing null time and departmentid with empty strings.
 */
package com.valmetia.gaochi.model

data class Contact(val id: String, val time: String?, var name: String, val phone: String,
                   val pic: String?, val position: String, val http: String, val departmen: String, val departmentid: String?) {
    fun convertToEntry(): ContactEntry {
        return ContactEntry(id, time ?: "", name, phone, pic, position, http, departmen, departmentid ?: "")
    }

    /**
     * Same mapping as convertToEntry, plus the caller's uid added as the last field.
     */
    fun convertToRecentEntry(uid: String): RecentContactEntry {
        return RecentContactEntry(id, time ?: "", name, phone, pic, position, http, departmen, departmentid ?: "", uid)
    }
}
