package com.valmetia.gaochi.model

/**
 * 身份卡信息
 */
data class IdCard(val user_card_num: String?)
