package com.valmetia.gaochi.model

/**
 * 文件详情页基本信息
 */
data class NewsBaseInfo(
    val news: NewsBaseInfoItem?,
    val big: NewsBaseInfoItem?,
    val app: NewsBaseInfoItem?
)
