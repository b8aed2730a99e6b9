/*
 * Binds one Contact into a list row showing name, phone, position and avatar, and forwards taps to
 * the listener the owner supplies. Taps on the whole row and on the call icon both reach onClick,
 * which reports the adapter position together with an operate code. The message icon is hidden at
 * construction and is never given a click listener.
 */
package com.valmetia.gaochi.ui.contact.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.hide
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.common.widget.round.RoundedImageView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.Contact

class ContactViewHolder(
    itemView: View,
    private val listener: (position: Int, operate: Int) -> Unit
) :
    DataViewHolder<Contact>(itemView) {

    private val rivAvatar: RoundedImageView by inject(R.id.iv_avatar)
    private val tvUsername: TextView by inject(R.id.tv_username)
    private val tvPosition: TextView by inject(R.id.tv_position)
    private val ivMessage: ImageView by inject(R.id.iv_message)
    private val ivCall: ImageView by inject(R.id.iv_call)
    private val tvPhone: TextView by inject(R.id.tv_phone)

    init {
        // The row and the call icon share this holder as their click handler, so onClick tells
        // them apart by view id.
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

    override fun bind(data: Contact, position: Int) {
        tvUsername.text = data.name
        // The phone is wrapped in parentheses, so 555 shows as (555).
        tvPhone.text = "(${data.phone})"
        tvPosition.text = data.position.toString()
        // The avatar address is the http base and pic joined by one slash.
        rivAvatar.loadAvatar(data.http + "/" + data.pic)
    }
}
