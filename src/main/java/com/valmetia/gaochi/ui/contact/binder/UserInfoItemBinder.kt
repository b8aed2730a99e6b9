/*
 * Shows one label-and-value pair in an info row. It registers no click listener and its onClick is
 * empty, so taps do nothing.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.view.View
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R

class UserInfoItemBinder(itemView: View) : DataViewHolder<Any>(itemView) {

    private val tvInfoName: TextView by inject(R.id.tv_info_name)
    private val tvInfo: TextView by inject(R.id.tv_info)

    @Suppress("UNCHECKED_CAST")
    override fun bind(data: Any, position: Int) {
        // Items arrive as Any, and the cast assumes a Pair of two strings. A value that is not a
        // Pair fails here with ClassCastException.
        bind(data as Pair<String, String>, position)
    }

    fun bind(data: Pair<String, String>, position: Int) {
        tvInfoName.text = data.first
        tvInfo.text = data.second
    }

    override fun onClick(v: View?) { }

}
