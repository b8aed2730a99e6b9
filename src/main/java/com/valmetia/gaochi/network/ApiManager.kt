/*
 * Hands out RetrofitClient.instance.api, looked up again on every access.
 */
package com.valmetia.gaochi.network

object ApiManager {
    val api : Api
        get() = RetrofitClient.instance.api
}
