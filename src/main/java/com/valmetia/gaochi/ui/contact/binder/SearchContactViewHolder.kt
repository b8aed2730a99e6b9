/*
 * Binds a search hit, a pair of the query string and a Contact, into a contact row. The first
 * occurrence of the query is coloured blue in both the name and the bracketed phone. Clicks follow
 * the plain contact row: a row tap reports operate 0 and a call-icon tap reports operate 1, each
 * with the adapter position. The message icon stays hidden.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.widget.hide
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.common.widget.round.RoundedImageView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.Contact

class SearchContactViewHolder(
    itemView: View,
    private val listener: (position: Int, operate: Int) -> Unit
) :
    DataViewHolder<Pair<String, Contact>>(itemView) {

    private val rivAvatar: RoundedImageView by inject(R.id.iv_avatar)
    private val tvUsername: TextView by inject(R.id.tv_username)
    private val tvPosition: TextView by inject(R.id.tv_position)
    private val ivMessage: ImageView by inject(R.id.iv_message)
    private val ivCall: ImageView by inject(R.id.iv_call)
    private val tvPhone: TextView by inject(R.id.tv_phone)

    init {
        itemView.setOnClickListener(this)
        ivCall.setOnClickListener(this)
        ivMessage.hide()
    }

    // operate: 1 for the call button, 0 for the item itself
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_call -> {
                listener(adapterPosition, 1)
            }
            else -> {
                listener(adapterPosition, 0)
            }
        }
    }

    override fun bind(data: Pair<String, Contact>, position: Int) {
        tvUsername.text = buildSpannableString(data.second.name, data.first)
        // Matching runs on the bracketed phone text, so the brackets are part of the searched
        // string.
        tvPhone.text = buildSpannableString("(${data.second.phone})", data.first)
        tvPosition.text = data.second.position.toString()
        rivAvatar.loadAvatar(data.second.http + "/" + data.second.pic)
    }

    /**
     * Only the first case-sensitive match is coloured. It is found with indexOf, and the span
     * ends, exclusive, at the start plus the query length.
     */
    private fun buildSpannableString(text: String, subString: String): SpannableString {
        return SpannableString(text).apply {
            // An empty text, an empty query or no match returns the text with no span. The
            // contains check also ensures indexOf never hands -1 to setSpan.
            if (isNotEmpty() && subString.isNotEmpty() && text.contains(subString)) {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(itemView.context, R.color.blue_2e79ff)
                    ),
                    text.indexOf(subString),
                    text.indexOf(subString)  + subString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
}
