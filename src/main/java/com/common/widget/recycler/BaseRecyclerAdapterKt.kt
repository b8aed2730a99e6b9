/*
 * Typed view lookups for a holder, searching either the row's root view or a given parent view.
 */
@file:JvmName("BaseRecyclerAdapterKt")

package com.common.widget.recycler

import android.view.View
import androidx.annotation.IdRes

inline fun <reified V:View> DataViewHolder<*>.find(@IdRes id: Int): V {
    return itemView.findViewById(id)
}

inline fun <reified V:View> DataViewHolder<*>.find(parent: View, @IdRes id: Int): V {
    return parent.findViewById(id)
}
