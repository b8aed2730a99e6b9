package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.WorkFlowMessage
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.RawDeferredCallback

class WorkFlowViewModel : ViewModel() {

    private val readDataModel = WorkFlowStateViewModel(1)
    private val unReadDataModel = WorkFlowStateViewModel(2)

    fun getViewModel(type: Int): WorkFlowStateViewModel {
        // Type 1 selects the read list; any other value gives the unread list.
        return if (type == 1) readDataModel else unReadDataModel
    }

    class WorkFlowStateViewModel(private val type: Int) :
        ListViewModel<WorkFlowMessage>() {
        private var keywords = ""

        fun refresh(keywords: String = "") {
            // Resets paging so the next load replaces the list instead of appending.
            this.page = 1
            this.keywords = keywords
            load()
        }

        val numData: MutableLiveData<Int> = MutableLiveData<Int>()

        override fun load() {
            val kw = keywords
            RawDeferredCallback(
                ApiManager.api.getWorkFlowList(
                    type.toString(),
                    UserLiveData.get().value!!.id,
                    this.page.toString(),
                    keywords
                )
            )
                .kromise()
                .then {
                    if (kw != keywords) return@then
                    if (this.page == 1) {
                        mData.postValue(Pair(this.page, it.data))
                        // Counts are taken only from the first page; the read list shows notnum,
                        // the other list num.
                        numData.postValue(if (type == 1) it.notnum else it.num)
                    } else {
                        // Later pages are appended to the current list, which must already hold
                        // page 1, else !! throws.
                        val list = mData.value!!.second.toMutableList()
                        list.addAll(it.data)
                        mData.postValue(Pair(this.page, list))
                    }
                    if (error.value != null) {
                        error.postValue(null)
                    }
                    // The page advances only on success, so a failed page is requested again on
                    // the next load.
                    this.page++
                }.fail {
                    if (kw == keywords) error.postValue(Pair(this.page, it.second))
                }
        }
    }

}
