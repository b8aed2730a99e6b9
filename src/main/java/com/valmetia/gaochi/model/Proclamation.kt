/*
 * Holds one record as strings, where subject alone may be null; as a data class, equality compares
 * every field.
 */
package com.valmetia.gaochi.model

data class Proclamation(
    val id: String,
    val category: String,
    val receive: String,
    val phonereceive: String,
    val subject: String?,
    val content: String,
    val appendix: String,
    val type: String,
    val date: String,
    val uid: String,
    val pic: String
)
