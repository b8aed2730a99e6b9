/*
 * Pairs an optional contact with an optional department, both null by default.
 */
package com.valmetia.gaochi.model

data class ContactModel(val contact: Contact? = null, val department: Department? = null)
