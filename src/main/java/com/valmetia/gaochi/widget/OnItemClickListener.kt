/*
 * Single-method callback that receives the index of a clicked item, such as a tab position.
 */
package com.valmetia.gaochi.widget

fun interface OnItemClickListener {
    fun onItemClicked(position: Int)
}
