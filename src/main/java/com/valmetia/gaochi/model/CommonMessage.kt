package com.valmetia.gaochi.model

/**
 * 公共消息集合
 */
data class CommonMessage(val proclamation: Proclamation?, val notice: Proclamation?, val meeting: Meeting?, val approval: Approval?)
