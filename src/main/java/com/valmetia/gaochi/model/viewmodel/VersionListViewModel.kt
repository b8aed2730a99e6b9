/*
 * Keeps a list of Version records in LiveData, private to this ViewModel.
 */
package com.valmetia.gaochi.model.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.Version

class VersionListViewModel : ViewModel() {

    private val data: MutableLiveData<List<Version>> = MutableLiveData<List<Version>>()
}
