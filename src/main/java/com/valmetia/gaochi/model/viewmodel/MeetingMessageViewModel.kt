/*
 * Loads the current user's meeting notices one page at a time through the paging base class. Page
 * 1 replaces the list and later pages are appended to it.
 */
package com.valmetia.gaochi.model.viewmodel

import com.valmetia.gaochi.model.SystemNotice
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class MeetingMessageViewModel : ListViewModel<SystemNotice>() {

    override fun load() {
        DeferredCallback(ApiManager.api.allNotice(UserLiveData.get().value!!.id, "meeting", page.toString()))
            .kromise()
            .then {
                if(page==1) mData.postValue(page to it.data)
                else mData.postValue(page to (mData.value!!.second+it.data))
                if(error.value!=null) error.postValue(null)
                // The page advances only on success, so the next load retries the page that
                // failed.
                page++
            }
            .fail {
                error.postValue(page to it.second)
            }
    }

}
