/*
 * Adapts Retrofit callbacks to two optional lambdas: a successful HTTP status hands the body to
 * success, and anything else reaches failure with a status code and message.
 */
package com.valmetia.gaochi.network

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RawCallback<T>(private val success: ((T) -> Unit)? = null,
                     private val failure: ((code: Int, msg: String) -> Unit)? = null) : Callback<T> {

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        if (response!!.isSuccessful) {
            success?.invoke(response.body()!!)
        } else {
            failure?.invoke(response.code(), response.message())
        }
    }

    override fun onFailure(call: Call<T>?, t: Throwable?) {
        Log.i("DefaultCallback", t.toString())
        // Code 1000 marks calls that never got an HTTP answer.
        failure?.invoke(1000, t.toString())
    }

}
