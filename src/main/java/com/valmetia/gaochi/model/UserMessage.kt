/*
 * Wraps a single private string ID, from which the generated equality, hashCode and toString
 * derive.
 */
package com.valmetia.gaochi.model

data class UserMessage(
    // ID
    private val id: String,
)
