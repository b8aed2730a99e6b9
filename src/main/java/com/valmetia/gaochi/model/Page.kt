/*
 * Wraps a list of items with a count held as a string, and a read_count that defaults to zero.
 */
package com.valmetia.gaochi.model

data class Page<T>(val data: List<T>, val count: String, val read_count: Int = 0)
