/*
 * Creates a fresh ViewModel per request through the class's public no-argument constructor.
 */
package com.valmetia.gaochi.model.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

object MutableViewModelFactory : ViewModelProvider.Factory
{
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        return modelClass.newInstance()
    }
}
