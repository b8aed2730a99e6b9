/*
 * Pages system messages for the signed-in user, filtered by a numeric type. Each page's message
 * counts are posted to msgCount alongside the accumulated list in mData.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import com.valmetia.gaochi.model.MsgCount
import com.valmetia.gaochi.model.SysMsg
import com.valmetia.gaochi.model.SysMsgList
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class SysMsgViewModel : ListViewModel<SysMsg>() {
    private var type = 0
    val msgCount = MutableLiveData<MsgCount>()

    /**
     * Restarts from page 1 with the given type, and the default 0 is sent to the server as "0".
     */
    fun refresh(type: Int = 0) {
        page = 1
        this.type = type
        load()
    }

    override fun load() {
        val call = ApiManager.api.sysMsgList(UserLiveData.get().value!!.id, type.toString(), page.toString())
        val callback = DeferredCallback(call)
        callback.kromise()
            .then<SysMsgList> {
                msgCount.postValue(it.count)
                if (page == 1) {
                    mData.postValue(page to it.list.data)
                } else {
                    // Appends to what is already shown, e.g. 10 items plus a second page of 10
                    // posts page 2 with 20 items, and page then advances to 3.
                    mData.postValue(page to (mData.value!!.second + it.list.data))
                }
                if (error.value != null) {
                    error.postValue(null)
                }
                page++
            }
            .fail<Pair<String, String>> {
                error.postValue(page to it.second)
            }
    }
}
