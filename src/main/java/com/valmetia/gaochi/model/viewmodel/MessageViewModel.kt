/*
 * Builds the message home list from two requests made one after the other. refresh fetches the
 * user's last notices, then requestSysMsg fetches home system messages and posts both combined
 * into data. A failed first request still goes on to the second with an empty list, so an error is
 * posted only when neither request yields anything to show.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.LastNotice
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class MessageViewModel : ViewModel() {
    private val data = MutableLiveData<List<LastNotice>>()
    val error = MutableLiveData<Pair<String, String>>()

    /**
     * Starts a new fetch on every call before returning the shared LiveData.
     */
    fun getLastNotice(): LiveData<List<LastNotice>> {
        refresh()
        return data
    }

    fun refresh() {
        // Falls back to the id "0" when there is no current user.
        val uid = UserLiveData.get().value?.id ?: "0"
        val callback = DeferredCallback(ApiManager.api.lastNotice(uid))
        callback.kromise()
            .then {
                requestSysMsg(uid, it)
            }
            .fail {
                requestSysMsg(uid, listOf())
            }
    }

    private fun requestSysMsg(uid: String, notices: List<LastNotice>) {
        val callback = DeferredCallback(ApiManager.api.homeSysMessage(uid))
        callback.kromise()
            .then {
                val list = notices.toMutableList()
                list += it.convert2LastNotice()
                data.postValue(list)
            }
            .fail {
                if (notices.isEmpty()) {
                    error.postValue(it)
                } else {
                    data.postValue(notices)
                }
            }
    }
}
