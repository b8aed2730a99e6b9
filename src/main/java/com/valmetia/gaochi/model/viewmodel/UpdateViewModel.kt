/*
 * Fetches the server version once and decides whether an update prompt should appear.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.Version
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class UpdateViewModel : ViewModel() {
    private val versionData = MutableLiveData<Version>()

    var isShow = false

    fun getVersion(versionNum: String): LiveData<Version> {
        // A failed request posts null, so a later call requests again.
        if (versionData.value == null) {
            val callback = DeferredCallback(ApiManager.api.version(versionNum))
            callback.kromise()
                .then<Version> { versionData.postValue(it) }
                .fail<Pair<String, String>> { versionData.postValue(null) }
        }
        return versionData
    }

    fun needShow(): Boolean {
        // True while a version is known and either the prompt has not been shown yet or
        // version_type is "3", which shows it regardless of isShow.
        return versionData.value != null && (!isShow || versionData.value!!.version_type == "3")
    }
}
