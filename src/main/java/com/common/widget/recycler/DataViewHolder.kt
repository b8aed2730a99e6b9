/*
 * Base row holder that is filled through ViewBind and is also a click listener. It serves Finder
 * lookups by searching inside its item view.
 */
package com.common.widget.recycler

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.components.Finder

/**
 * description : RecyclerView的ViewHolder
 */
abstract class DataViewHolder<T> (itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, Finder,
    ViewBind<T> {

    override fun <V : View> findView(@IdRes resId: Int): V {
        return itemView.findViewById(resId)
    }
}
