/*
 * Lazily finds a view by resource id for a delegated property and keeps it for later reads. The
 * lookup dispatches on the holder's type, and Finder is checked before the platform hosts.
 */
package com.common.widget.components

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class ViewInjector<T : View>(private val resId: Int) : Injector<Any?, T> {

    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    private fun find(ref: Any?, resId: Int): T {
        return when (ref) {
            is Finder -> ref.findView(resId)
            is Activity -> ref.findViewById(resId)
            is Fragment -> ref.view!!.findViewById(resId)
            is android.app.Fragment -> ref.view!!.findViewById(resId)
            is View -> ref.findViewById(resId)
            is Dialog -> ref.findViewById(resId)
            else -> throw  IllegalArgumentException("")
        }
    }


    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value == null) {
            value = find(thisRef, resId)
        }
        return value!!
    }


}
