/*
 * Turns a Retrofit call on the Response envelope into a Kromise. kromise() enqueues the call and
 * returns the promise, which this callback later resolves with data or rejects with a
 * code-and-message pair. The rejection code is 1001 for timeouts, 1002 for connection failures,
 * 1000 for other throwables, the envelope code for server errors, or the HTTP status.
 */
package com.valmetia.gaochi.network.callback

import com.calvoto.kromise.Kromise
import com.calvoto.kromise.impl.DeferredObject
import com.common.ktx.isNull
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.live.UserLiveData
import java.net.ConnectException
import java.util.concurrent.TimeoutException
import retrofit2.Call
import retrofit2.Callback

open class DeferredCallback<T>(private val call: Call<Response<T>>?) : DeferredObject<T, Pair<String, String>>(), Callback<Response<T>> {
    override fun onFailure(call: Call<Response<T>>, t: Throwable) {
        if (t is TimeoutException) {
            reject("1001" to "请求超时")
        } else if (t is ConnectException) {
            reject("1002" to "网络异常")
        } else {
            reject("1000" to t.toString())
        }
    }

    override fun onResponse(call: Call<Response<T>>, response: retrofit2.Response<Response<T>>) {
        if (response.isSuccessful) {
            if (response.body()!!.isSuccess) {
                // A successful envelope with null data still rejects, with message "NULL".
                if (!response.body()!!.data.isNull())
                    resolve(response.body()!!.data!!)
                else
                    reject(response.body()!!.code to "NULL")
            } else {
                reject(response.body()!!.code to if (response.body()!!.msg.isNull()) "接口数据错误" else response.body()!!.msg)
                // Codes -422 and -400 also clear the stored user after rejecting; postValue allows
                // this from any thread.
                if (response.body()!!.code == "-422" || response.body()!!.code == "-400") {
                    UserLiveData.get().postValue(null)
                }
            }
        } else {
            reject(response.code().toString() to response.message())
        }
    }

    override fun kromise(): Kromise<T, Pair<String, String>> {
        call?.enqueue(this)
        return super.kromise()
    }

}
