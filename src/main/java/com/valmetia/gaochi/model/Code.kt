package com.valmetia.gaochi.model

/**
 * 常量接口
 */
object Code {
    /**
     * 请求拍照
     */
    const val REQUEST_TAKE_PHOTO = 100
    /**
     * 请求相册
     */
    const val REQUEST_CHOOSE_IMG = 101
}
