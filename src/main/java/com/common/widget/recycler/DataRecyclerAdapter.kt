/*
 * Inflates one fixed layout for every row and ignores the view type. The factory wraps the
 * inflated view into a holder, and RecyclerView attaches the row itself.
 */
package com.common.widget.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class DataRecyclerAdapter<D, VH: DataViewHolder<D>>(private val layoutId: Int, private val factory: (View) ->VH): BaseRecyclerAdapter<D, VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false).let(factory)
    }
}
