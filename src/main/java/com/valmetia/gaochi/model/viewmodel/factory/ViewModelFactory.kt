/*
 * Creates ViewModels by reflection and keeps one instance per class, so every provider using this
 * factory shares it.
 */
package com.valmetia.gaochi.model.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

object ViewModelFactory : ViewModelProvider.Factory
{
    // Holds instances for the process lifetime; entries are never removed.
    private val viewModels = HashMap<Class<*>, ViewModel>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        return if (viewModels.containsKey(modelClass))
        {
            viewModels[modelClass] as T
        }
        else
        {
            val model = modelClass.newInstance()
            viewModels[modelClass] = model
            model
        }
    }
}
