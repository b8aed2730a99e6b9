/*
 * Fetches attendance data for the current user and publishes it through LiveData, showing the
 * error message as a toast on failure. Every getLiveData call also starts a new request, and
 * refresh can be called directly to request again.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.AttendanceData
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.xtoast

class AttendanceDataViewModel : ViewModel() {

    private val attendanceData by lazy { MutableLiveData<AttendanceData>() }

    fun getLiveData(): MutableLiveData<AttendanceData> {
        refresh()
        return attendanceData
    }

    fun refresh() {
        // The !! throws if no user is loaded.
        val user = UserLiveData.get().value!!
        DeferredCallback(ApiManager.api.attendanceData(user.id, user.token))
            .kromise()
            .then {
                attendanceData.postValue(it)
            }
            .fail {
                // Only the second element of the failure pair is shown; the first is unused.
                it.second.xtoast()
            }
    }
}
