/*
 * Unwraps the app's Response envelope. HTTP success with isSuccess true passes data to success. A
 * false isSuccess passes the envelope code and msg, or a fixed fallback text when msg is null.
 * HTTP errors pass the status as a string.
 */
package com.valmetia.gaochi.network.callback

import android.util.Log
import com.common.ktx.isNull
import com.valmetia.gaochi.model.Response
import retrofit2.Call
import retrofit2.Callback

class DefaultCallback<T>(private val success: ((T) -> Unit)? = null,
                         private val failure: ((code: String, msg: String) -> Unit)? = null) : Callback<Response<T>> {

    override fun onResponse(call: Call<Response<T>>?, response: retrofit2.Response<Response<T>>?) {
        if (response!!.isSuccessful) {
            if (response.body()!!.isSuccess) {
                success?.invoke(response.body()!!.data)
            } else {
                failure?.invoke(response.body()!!.code, if (response.body()!!.msg.isNull()) "接口数据错误" else response.body()!!.msg!!)
            }
        } else {
            failure?.invoke(response.code().toString(), response.message())
        }
    }


    override fun onFailure(call: Call<Response<T>>?, t: Throwable?) {
        Log.i("DefaultCallback", t.toString())
        // Transport failures report code "1000".
        failure?.invoke("1000", t.toString())
    }

}
