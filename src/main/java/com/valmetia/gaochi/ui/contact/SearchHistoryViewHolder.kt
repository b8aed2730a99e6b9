/*
 * Shows one search-history keyword in a list row and reports taps on the keyword text or its
 * delete icon to the listener the owner passes in, along with the row's adapter position.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R

class SearchHistoryViewHolder(itemView: View,
                              private val listener: (Int, Int) -> Unit
) : DataViewHolder<String>(itemView), View.OnClickListener {
    private val tvKeywords: TextView by inject(R.id.tv_keywords)
    private val ivDelete: ImageView by inject(R.id.iv_delete)

    init {
        tvKeywords.setOnClickListener(this)
        ivDelete.setOnClickListener(this)
    }

    // Second argument: 0 when the keyword was clicked, 1 when the delete icon was clicked
    override fun onClick(v: View?) {
        // The position is read through adapterPosition at click time, not taken from bind.
        listener(adapterPosition, if (v!!.id == R.id.tv_keywords) 0 else 1)
    }

    override fun bind(data: String, position: Int) {
        tvKeywords.text = data
    }
}
