/*
 * Creates BaseFragment subclasses reflectively, each starting with an empty arguments Bundle.
 */
package com.valmetia.gaochi.app.base

import android.os.Bundle

object FragmentFactory {

    fun <T> newInstance(clazz: Class<T>): T where T : BaseFragment {
        // Reflection needs an accessible no-argument constructor, or this throws.
        val fragment = clazz.newInstance()
        fragment.arguments = Bundle()
        return fragment
    }

}
