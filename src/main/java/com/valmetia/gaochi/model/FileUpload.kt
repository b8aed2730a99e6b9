package com.valmetia.gaochi.model

/**
 * 上传结果: the file is reachable at "$http/$url".
 */
data class FileUpload(val http: String, val url: String)
