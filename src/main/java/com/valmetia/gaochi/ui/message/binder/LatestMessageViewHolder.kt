/*
 * Binds one LastNotice row of the latest-messages list: an icon chosen by type, the kind's name,
 * the newest title and time, and an unread badge. Clicking the row passes its adapter position to
 * the listener given by the adapter.
 */
package com.valmetia.gaochi.ui.message.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.recycler.DataViewHolder
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.LastNotice

/**
 * Row of the latest messages list: one row per message kind, with its newest title and the
 * kind's unread count; a click reports the adapter position.
 */
class LatestMessageViewHolder(itemView: View, private val listener: (Int) -> Unit) :
    DataViewHolder<LastNotice>(itemView), View.OnClickListener {
    private val ivMessageIcon: ImageView by inject(R.id.iv_message_icon)
    private val tvMessageType: TextView by inject(R.id.tv_message_type)
    private val tvMessageTitle: TextView by inject(R.id.tv_message_title)
    private val tvTime: TextView by inject(R.id.tv_time)
    private val tvUnreadCount: TextView by inject(R.id.tv_unread_count)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // During a removal animation adapterPosition can be NO_POSITION (-1), and the listener
        // receives it unchanged.
        listener.invoke(adapterPosition)
    }

    override fun bind(data: LastNotice, position: Int) {
        ivMessageIcon.setImageResource(
            when (data.type) {
                -1 -> R.mipmap.icon_system_message
                2 -> R.mipmap.icon_notice_msg
                3 -> R.mipmap.icon_work_flow_msg
                else -> R.mipmap.icon_docs_msg
            }
        )
        tvMessageType.text = data.typename
        tvMessageTitle.text = data.title
        tvTime.text = data.date
        tvUnreadCount.text = data.notnum.toString()
        // A count of zero or less hides the badge, while its text is still set.
        if (data.notnum > 0) tvUnreadCount.show() else tvUnreadCount.hide()
    }
}
