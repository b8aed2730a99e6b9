/*
 * Holds one detail item whose read flag, 1 meaning read, is mutable.
 */
package com.valmetia.gaochi.model

data class NewsBaseInfoItem(
    val id: String,
    val subject: String?,
    val content: String?,
    val date: String,
    val title: String?,
    var is_read: Int  // 1 表示已读
) {
    fun isRead(): Boolean = is_read == 1

    /**
     * Marks read in place; nothing here reverts it.
     */
    fun setRead() {
        is_read = 1
    }
}
