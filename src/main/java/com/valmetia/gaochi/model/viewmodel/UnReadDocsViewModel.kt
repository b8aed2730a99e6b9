/*
 * Pages the user's document messages from getAllDocsList with a keyword filter, adding each
 * successful page to the list in mData.
 */
package com.valmetia.gaochi.model.viewmodel

import com.valmetia.gaochi.model.DocumentMessage
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.RawDeferredCallback

class UnReadDocsViewModel : ListViewModel<DocumentMessage>() {
    private var keywords = ""

    /**
     * Sets page back to 1 before storing the keywords and loading, so the first response replaces
     * the list instead of appending to it.
     */
    fun refresh(keywords: String = "") {
        page = 1
        this.keywords = keywords
        load()
    }

    override fun load() {
        val kw = keywords
        val call = ApiManager.api.getAllDocsList(UserLiveData.get().value!!.id, page.toString(),keywords)
        val callback = RawDeferredCallback(call)
        callback.kromise()
            .then<Response<List<DocumentMessage>>> {
                if (kw != keywords) return@then
                if (page == 1) {
                    mData.postValue(page to it.data)
                } else {
                    mData.postValue(page to (mData.value!!.second + it.data))
                }
                if (error.value != null) {
                    error.postValue(null)
                }
                page++
            }.fail<Pair<String, String>> {
                // The error carries the page that failed, which is unchanged because page only
                // advances on success.
                if (kw == keywords) error.postValue(page to it.second)
            }
    }
}
