/*
 * Shorthand that creates a ViewInjector for use with the by keyword.
 */
package com.common.widget.components

import android.view.View
import androidx.annotation.IdRes

fun <T : View> inject(@IdRes resId: Int): ViewInjector<T> {
    return ViewInjector(resId)
}
