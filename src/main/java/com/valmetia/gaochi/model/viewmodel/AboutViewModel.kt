/*
 * Holds the About page data for a screen. It seeds that data from the model cached under
 * "about_data" and refreshes it from the server. The constructor posts any cached copy, and
 * getAboutData requests fresh data with the current user's id. A non-empty result is written back
 * to the cache, and the same LiveData is returned on every call.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.valmetia.gaochi.model.About
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.NPage
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback

class AboutViewModel : ViewModel() {
    private val aboutLiveData = MutableLiveData<NPage<About>>()

    init {
        val cached = DataProvider.getModel("about_data", object : TypeToken<NPage<About>>() {})
        if (cached != null) {
            aboutLiveData.postValue(cached)
        }
    }

    fun getAboutData(): MutableLiveData<NPage<About>> {
        // The user is read with !!, so one must be loaded before this is called.
        DeferredCallback(ApiManager.api.aboutUs(UserLiveData.get().value!!.id))
            .kromise()
            .then {
                // An empty list leaves both the cache and the LiveData unchanged.
                if (it.list.isNotEmpty()) {
                    DataProvider.putModel("about_data", it)

                    // only publish fresh data when nothing was cached
                    if (aboutLiveData.value == null) {
                        aboutLiveData.postValue(it)
                    }
                }
            }
            .fail {
            }

        // Returned at once. The network result, if posted at all, arrives later.
        return aboutLiveData
    }
}
