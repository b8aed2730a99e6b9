/*
 * Fetches the current user's workbench function list and exposes it as LiveData; each refresh
 * caches a non-empty result under "workbench" and publishes it only if nothing is shown yet, and a
 * failed request falls back to the cached list.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.WorkbenchFunction
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class WorkbenchViewModel : ViewModel() {
    private val workbench = MutableLiveData<List<WorkbenchFunction>?>()

    /**
     * Every call starts a new request before returning the same LiveData.
     */
    fun getWorkbench(): MutableLiveData<List<WorkbenchFunction>?> {
        refresh()
        return workbench
    }

    fun refresh() {

        // The !! throws if UserLiveData holds no user yet.
        val callback: DeferredCallback<List<WorkbenchFunction>> = DeferredCallback(ApiManager.api.workbench(
            UserLiveData.get().value!!.id))

        callback.kromise()
            .then { data: List<WorkbenchFunction> ->
                if (data.isNotEmpty()) {
                    DataProvider.putModel("workbench", data)
                    // Once a non-empty list is shown, later results update only the cache.
                    if (workbench.value.isNullOrEmpty()) {
                        workbench.postValue(data)
                    }
                }
            }
            .fail {
                // Fall back to the cached list when the request fails
                val data: List<WorkbenchFunction>? = DataProvider.getModel(
                    "workbench",
                    object : TypeToken<List<WorkbenchFunction>?>() {}
                )
                if (data?.isNotEmpty() == true) {
                    workbench.postValue(data)
                }
            }
    }
}
