/*
 * Keeps one paged notice list for each pair of type and newType, and each list loads pages of
 * NoticeMessage from getNoticeList with an optional keyword filter. refresh resets to page 1 and
 * loads, and each later load appends the next page to mData, whose pair holds the last loaded page
 * number together with all items so far.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.NoticeMessage
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.RawDeferredCallback

class NoticeViewModel : ViewModel() {
    private val models = mutableListOf<NoticeStateViewModel>()

    /**
     * Returns the cached model for this pair or creates and stores one, so repeated calls share
     * the same list state.
     */
    fun getViewModel(type: Int, newType: Int): NoticeStateViewModel =
        models.find { it.type == type && it.newType == newType } ?: NoticeStateViewModel(type, newType).apply {
            models.add(this)
        }

    class NoticeStateViewModel(val type: Int, val newType: Int) : ListViewModel<NoticeMessage>() {
        private var keywords = ""
        val numData = MutableLiveData<Int>()

        fun refresh(keywords: String = "") {
            page = 1
            this.keywords = keywords
            load()
        }

        override fun load() {
            val kw = keywords
            val call = ApiManager.api.getNoticeList(type.toString(), UserLiveData.get().value!!.id, newType.toString(), page.toString(),keywords)
            val callback = RawDeferredCallback(call)
            callback.kromise()
                .then<Response<List<NoticeMessage>>> {
                    // Drops a response whose keywords were replaced by a newer refresh while it
                    // was in flight.
                    if (kw != keywords) return@then
                    if (page == 1) {
                        mData.postValue(page to it.data)
                        // The count is taken from notnum when type is 1 and from num otherwise,
                        // and only on the first page.
                        numData.postValue(if (type==1) it.notnum else it.num)
                    } else {
                        mData.postValue(page to (mData.value!!.second + it.data))
                    }
                    if (error.value != null) {
                        error.postValue(null)
                    }
                    page++
                }.fail<Pair<String, String>> {
                    if (kw == keywords) error.postValue(page to it.second)
                }
        }
    }
}
