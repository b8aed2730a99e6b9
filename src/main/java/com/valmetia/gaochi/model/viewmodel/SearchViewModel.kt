/*
 * Pages contact search results for the current keywords, choosing on each load between the search
 * API and the local contact table depending on network availability. Results and errors are posted
 * as pairs of page number with data or message.
 */
package com.valmetia.gaochi.model.viewmodel

import com.valmetia.gaochi.db.AppDatabase
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactEntry
import com.valmetia.gaochi.model.Page
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager

class SearchViewModel:ListViewModel<Contact>() {
    private var keywords = ""

    fun reset() {
        page = 1
        // Clears the shown results as well as rewinding to the first page.
        mData.postValue(null)
    }

    fun setKeywords(kw: String) {
        keywords = kw
        refresh()
    }

    override fun load() {
        // 判断有无网络
        if (NetWorkMonitorManager.isNetworkAvailable()) {
            val kw = keywords
            DeferredCallback(ApiManager.api.search(keywords, page.toString()))
                .kromise()
                .then<Page<Contact>> {
                    // Ignores results for keywords that were replaced after the request was sent.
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
                }
                .fail<Pair<String, String>> {
                    if (kw == keywords) error.postValue(page to it.second)
                }
        } else {
            // 无网络，本地查找数据库
            if (page == 1) {
                // Wraps the keywords in % wildcards, e.g. "li" becomes "%li%", so the query can
                // match them as a substring.
                val contacts: List<ContactEntry> = AppDatabase.instance.contactDao.queryContactByKeywords("%${keywords}%")
                mData.postValue(page to (contacts.map { it.convertToContact() }))
                if (error.value != null) { error.postValue(null) }
                // The offline result is not paged, so once page is 2 any further offline load
                // posts the no-network error instead.
                page++
            } else {
                error.postValue(page to "暂无网络")
            }
        }
    }
}
