/*
 * Base class for paged lists. data carries a page number with the items so far, error carries a
 * page with a message, and refresh resets to page 1 before calling load.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class ListViewModel<T : Any> : ViewModel() {

    protected val mData = MutableLiveData<Pair<Int, List<T>>>()
    open val data = mData

    val error = MutableLiveData<Pair<Int, String>>()

    var page = 1
    open fun refresh() {
        page = 1
        load()
    }

    /**
     * 加载第 page 页的数据
     */
    abstract fun load()

}
