package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valmetia.gaochi.model.DocumentMessage
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.RawDeferredCallback

class DocsViewModel : ViewModel() {

    /**
     * These type numbers are sent to the API, and any type other than 1 maps to the second model.
     */
    private val readDataModel = DocsStateViewModel(1)
    private val unReadDataModel = DocsStateViewModel(2)


    fun getViewModel(type: Int) =
        if (type == 1) readDataModel else unReadDataModel


    class DocsStateViewModel(private val type: Int) : ListViewModel<DocumentMessage>() {

        private var keywords = ""

        val numData = MutableLiveData<Int>()
        /**
         * The keywords are kept so later pages use the same search.
         */
        fun refresh(keywords: String = "") {
            this.page = 1
            this.keywords = keywords
            load()
        }

        override fun load() {
            val kw = keywords
            RawDeferredCallback(ApiManager.api.getDocsList(type.toString(), UserLiveData.get().value!!.id, page.toString(), keywords))
                .kromise()
                .then {
                    if (kw != keywords) return@then
                    if(page==1){
                        mData.postValue(page to it.data)
                        // Only page 1 updates the count. Type 1 reads notnum and the other type
                        // reads num.
                        numData.postValue(if (type==1) it.notnum else it.num)
                    }else
                        mData.postValue(page to (mData.value!!.second+it.data))
                    if(error.value!=null) error.postValue(null)
                    // The page only moves forward on success, so a retry asks for the same page.
                    page++
                }
                .fail {
                    // The error carries the page that failed.
                    if (kw == keywords) error.postValue(page to it.second)
                }
        }
    }

}
