/*
 * Leaves holder creation entirely to a caller-supplied factory, which receives the parent and view
 * type for each new row.
 */
package com.common.widget.recycler

import android.view.ViewGroup

/**
 * description : 自定义适配器
 */
open class SimpleRecyclerAdapter<D, VH: DataViewHolder<D>>(private val factory: (parent: ViewGroup, viewType: Int) -> VH): BaseRecyclerAdapter<D, VH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return factory(parent, viewType)
    }
}
