/*
 * Keys a contact by contactId; name and company default to empty strings, and phone to a fresh
 * empty list for each instance.
 */
package com.valmetia.gaochi.model

data class QueryContact(val contactId: Long, var name: String = "", var company: String = "",var phone: ArrayList<String> = arrayListOf())
