package com.valmetia.gaochi.model

/**
 * 首页系统消息: the newest system message and the unread count, shown as one row of type -1.
 */
data class HomeSysMessage(
    val message_title: String,//最新系统消息标题
    val message_content: String,//最新系统消息内容
    val create_time: String,//最新系统消息时间
    val count_sum: Int//未读系统消息数
) {
    /**
     * Type -1 picks the system icon in LatestMessageViewHolder. is_read is 0 while anything is
     * unread: count_sum 3 gives 0, count_sum 0 gives 1.
     */
    fun convert2LastNotice(): LastNotice = LastNotice(
        id = "", date = create_time, type = -1, title = message_title, notnum = count_sum, number = "",
        typeid = "", tplid = "", uid = "", types = "", name = null, pic = null, subject = null, read_num = null,
        sender_id = "", meeting_id = "", receiver_id = "", message = message_content, status = "",
        content = message_content, is_read = if (count_sum > 0) 0 else 1, message_type = 0, documentid = "",
        annex = "", key = "", readuser = "", tpltype = null, fileid = null, editor_content = null,
        editor_content_url = null, typename = "系统消息", flowname = "", flowuser = ""
    )
}
