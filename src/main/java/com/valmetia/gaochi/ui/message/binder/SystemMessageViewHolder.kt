/*
 * Fills one row of a system-message list from a SystemNotice, choosing an icon, a type label with
 * its color, title, body and time by the notice's numeric type. bind dispatches to one private
 * binder per type, then sets the unread dot. Because the holder is recycled, every binder sets the
 * visibility of both extra lines (tvWorkFlow and tvMessageContent2) rather than relying on their
 * state from the previous row. Row taps are forwarded to the constructor's listener as the adapter
 * position.
 */
package com.valmetia.gaochi.ui.message.binder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.widget.hide
import com.common.widget.show
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.SystemNotice

/**
 * The listener receives only the row's adapter position, so the caller must look up the notice in
 * its own data.
 */
class SystemMessageViewHolder(itemView: View, private val listener: (Int) -> Unit) :
    DataViewHolder<SystemNotice>(itemView), View.OnClickListener {
    /**
     * Each view is resolved from itemView through the inject delegate by its layout id.
     */
    private val ivMessageIcon: ImageView by inject(R.id.iv_message_icon)
    private val tvMessageType: TextView by inject(R.id.tv_message_type)
    private val tvMessageTitle: TextView by inject(R.id.tv_message_title)
    private val tvMessageContent: TextView by inject(R.id.tv_message_content)
    private val tvMessageContent2: TextView by inject(R.id.tv_message_content_2)
    private val tvWorkFlow: TextView by inject(R.id.tv_work_flow)
    private val tvTime: TextView by inject(R.id.tv_time)
    private val vRedDot: View by inject(R.id.v_red_dot)
    init {
        itemView.setOnClickListener(this)
    }

    /**
     * adapterPosition is RecyclerView's current position for this holder, which it reports as
     * NO_POSITION (-1) while the row is being removed or its layout is pending.
     */
    override fun onClick(v: View) {
        listener.invoke(adapterPosition)
    }

    override fun bind(data: SystemNotice, position: Int) {
        // Types not listed here (4, 5 or any other) clear the row, so a recycled view shows none
        // of the previous row's icon, texts or extra lines.
        when (data.type) {
            1 -> bindMeeting(data)
            2 -> bindPublicNotice(data)
            3 -> bindNotice(data)
            6 -> bindDocs(data)
            7 -> bindWorkFlow(data)
            8 -> bindSalary(data)
            9 -> bindDocumentRead(data)
            else -> {
                ivMessageIcon.setImageDrawable(null)
                tvMessageType.text = ""
                tvMessageTitle.text = ""
                tvMessageContent.text = ""
                tvTime.text = ""
                tvWorkFlow.hide()
                tvMessageContent2.hide()
            }
        }
        // This runs after the type branch for every notice, so the dot follows the read state even
        // for cleared rows.
        if (data.isRead()) {
            vRedDot.hide()
        } else {
            vRedDot.show()
        }
    }

    /**
     * 公告
     */
    private fun bindPublicNotice(data: SystemNotice) {
        ivMessageIcon.setImageResource(R.mipmap.icon_pub_notice_msg)
        tvMessageType.text = "公告"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_2e79ff))
        tvMessageTitle.text = data.subject
        tvMessageContent.text = data.content
        tvTime.text = data.date
        tvWorkFlow.hide()
        tvMessageContent2.hide()
    }

    /**
     * 通知
     */
    private fun bindNotice(data: SystemNotice) {
        ivMessageIcon.setImageResource(R.mipmap.icon_notice_msg)
        tvMessageType.text = "通知"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
        tvMessageTitle.text = data.subject
        tvMessageContent.text = data.content
        tvTime.text = data.date
        tvWorkFlow.hide()
        tvMessageContent2.hide()
    }

    /**
     * 会议
     */
    private fun bindMeeting(data: SystemNotice) {
        // Unlike the two notice binders, the meeting title comes from data.message rather than
        // data.subject.
        tvWorkFlow.hide()
        tvMessageContent2.hide()
        ivMessageIcon.setImageResource(R.mipmap.icon_meeting)
        tvMessageType.text = "会议"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.yellow_f5a703))
        tvMessageTitle.text = data.message
        tvMessageContent.text = data.content
        tvTime.text = data.date
    }

    /**
     * 工作流主办
     */
    private fun bindWorkFlow(data: SystemNotice) {
        // Workflow and document rows are the only types that show the two extra lines; every other
        // binder hides them.
        tvWorkFlow.show()
        tvMessageContent2.show()
        ivMessageIcon.setImageResource(R.mipmap.icon_work_flow_msg)
        tvMessageType.text = "工作流"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
        tvMessageTitle.text = data.title
        // The body lines are built from labelled templates, so a null number or step name prints
        // as the text "null".
        tvMessageContent.text = "流水号: ${data.number}"
        tvMessageContent2.text = "时间: ${data.date}"
        tvWorkFlow.text = "流程步骤: ${data.step_name} 主办人: ${data.name}"
        tvTime.text = data.date
        // Only a pertype of exactly "2" gives the red step line; any other value, including null,
        // gives green.
        if (data.pertype == "2") {
            tvWorkFlow.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
        } else {
            tvWorkFlow.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_01bf65))
        }
    }

    /**
     * 公文主办
     */
    private fun bindDocs(data: SystemNotice) {
        tvWorkFlow.show()
        tvMessageContent2.show()
        ivMessageIcon.setImageResource(R.mipmap.icon_docs_msg)
        tvMessageType.text = "公文"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_2e79ff))
        tvMessageTitle.text = data.title
        tvMessageContent.text = "流水号: ${data.number}"
        tvMessageContent2.text = "时间: ${data.date}"
        tvWorkFlow.text = "流程步骤: ${data.step_name} 主办人: ${data.name}"
        // The corner time comes from designationdate, while the second line still shows date.
        tvTime.text = data.designationdate
        if (data.pertype == "2") {
            tvWorkFlow.setTextColor(ContextCompat.getColor(itemView.context, R.color.red_f54b03))
        } else {
            tvWorkFlow.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_01bf65))
        }
    }

    /**
     * 财务通知
     */
    private fun bindSalary(data: SystemNotice) {
        tvWorkFlow.hide()
        tvMessageContent2.hide()
        ivMessageIcon.setImageResource(R.mipmap.icon_salary)
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_2e79ff))
        tvMessageType.text = "财务通知"
        // With no name, the title and body are built from the month part of date, which is
        // expected to be split by "-" with a four-character year first.
        if (data.name == null) {
            val list = data.date.split("-")
            if (list[0].length == 4) {
                var s = list[1]
                // Only one leading zero is removed, so a month part "07" becomes "7" while "10"
                // stays "10", giving a title for month 7 or 10.
                if (s.startsWith("0")) {
                    s = s.substring(1)
                }
                tvMessageTitle.text = "收到${s}月份工资条"
                tvMessageContent.text = "${s}月份工资条已下发,如有问题,请尽快联系财务部。"
            }
        } else {
            // With a name present, the name is the title and content is the body, each falling
            // back to an empty string.
            tvMessageTitle.text = data.name ?: ""
            tvMessageContent.text = data.content ?: ""
        }
        tvTime.text = data.date
    }

    /**
     * 公文阅读
     */
    private fun bindDocumentRead(data: SystemNotice) {
        tvWorkFlow.hide()
        tvMessageContent2.hide()
        ivMessageIcon.setImageResource(R.mipmap.icon_read_document)
        tvMessageType.text = "公文阅读"
        tvMessageType.setTextColor(ContextCompat.getColor(itemView.context, R.color.yellow_f5a703))
        tvMessageTitle.text = data.title
        // The reading time shown in the corner is readdate, while date appears only inside the
        // body label, with an empty fallback when it is null.
        tvMessageContent.text = "传阅时间: ${data.date ?: ""}"
        tvTime.text = data.readdate
    }
}
