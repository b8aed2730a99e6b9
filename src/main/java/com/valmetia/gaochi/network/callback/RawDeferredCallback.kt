/*
 * Follows DeferredCallback's flow but resolves with the whole Response envelope, so code and msg
 * stay readable on success. Every transport failure rejects with code 1000.
 */
package com.valmetia.gaochi.network.callback

import com.calvoto.kromise.Kromise
import com.calvoto.kromise.impl.DeferredObject
import com.common.ktx.isNull
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.live.UserLiveData
import retrofit2.Call
import retrofit2.Callback

class RawDeferredCallback<T>(private val call: Call<Response<T>>?) : DeferredObject<Response<T>, Pair<String, String>>(), Callback<Response<T>> {
    override fun onFailure(call: Call<Response<T>>, t: Throwable) {
        reject("1000" to t.toString())
    }

    override fun onResponse(call: Call<Response<T>>, response: retrofit2.Response<Response<T>>) {
        if (response.isSuccessful) {
            if (response.body()!!.isSuccess) {
                // Resolving still requires non-null data; otherwise it rejects with the envelope
                // code and "NULL".
                if (!response.body()!!.data.isNull())
                    resolve(response.body()!!)
                else
                    reject(response.body()!!.code to "NULL")
            } else {
                reject(response.body()!!.code to if (response.body()!!.msg.isNull()) "接口数据错误" else response.body()!!.msg)
                if (response.body()!!.code == "-422" || response.body()!!.code == "-400") {
                    // Posting null sets the current user in UserLiveData to null.
                    UserLiveData.get().postValue(null)
                }
            }
        } else {
            reject(response.code().toString() to response.message())
        }
    }

    override fun kromise(): Kromise<Response<T>, Pair<String, String>> {
        // The call starts only here; a null call is never enqueued, so nothing in this class
        // settles the promise.
        call?.enqueue(this)
        return super.kromise()
    }

}
