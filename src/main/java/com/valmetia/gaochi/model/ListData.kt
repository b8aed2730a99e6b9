/*
 * Holds one page of results: its index, size, total count and items.
 */
package com.valmetia.gaochi.model

data class ListData<out T>(val pageIndex: Int, val pageSize: Int, val count: Int, val data: List<T>)
