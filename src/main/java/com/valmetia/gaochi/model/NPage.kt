/*
 * Holds one page of items plus a total kept as text.
 */
package com.valmetia.gaochi.model

data class NPage<T>(
    val list: List<T>,
    val total: String
)
