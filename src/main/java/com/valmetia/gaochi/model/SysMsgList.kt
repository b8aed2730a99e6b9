/*
 * Pairs a message count with a list of system messages.
 */
package com.valmetia.gaochi.model

data class SysMsgList(
        val count: MsgCount,
        val list: ListData<SysMsg>
)
