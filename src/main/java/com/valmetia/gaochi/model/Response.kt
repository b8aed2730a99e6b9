/*
 * Wraps a server reply; isSuccess is true only when code is exactly the string "200".
 */
package com.valmetia.gaochi.model

data class Response<T>(val code: String, val msg: String, val data: T, val notnum: Int,val num: Int) {
    val isSuccess: Boolean
        get() = code == "200"
}
