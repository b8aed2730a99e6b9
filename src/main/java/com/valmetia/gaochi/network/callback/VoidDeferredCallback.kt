/*
 * Replaces DeferredCallback's response handling for calls whose data goes unused. Errors, user
 * clearing and transport failures still behave as in the parent.
 */
package com.valmetia.gaochi.network.callback

import com.common.ktx.isNull
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.live.UserLiveData
import retrofit2.Call

class VoidDeferredCallback(call: Call<Response<Any>>?) : DeferredCallback<Any>(call) {

    override fun onResponse(call: Call<Response<Any>>, response: retrofit2.Response<Response<Any>>) {
        if (response.isSuccessful) {
            if (response.body()!!.isSuccess) {
                // Resolves with the envelope even when data is null, which skips the parent's
                // null-data rejection and fits the Any type parameter.
                resolve(response.body()!!)
            } else {
                reject(response.body()!!.code to if (response.body()!!.msg.isNull()) "接口数据错误" else response.body()!!.msg)
                if (response.body()!!.code == "-422" || response.body()!!.code == "-400") {
                    UserLiveData.get().postValue(null)
                }
            }
        } else {
            reject(response.code().toString() to response.message())
        }
    }

}
