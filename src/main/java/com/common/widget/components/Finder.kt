/*
 * Looks up a host's view by resource id, cast to the caller's type.
 */
package com.common.widget.components

import android.view.View

interface Finder {

    fun <T : View> findView(resId: Int): T

}
