/*
 * Holds one flat message record whose fields cover every message kind, with the kind given by
 * type, and maps it into narrower message objects. getDocument and getWorkFlow each build their
 * result only when type is 3, so both apply to the same records. getNotice builds without checking
 * type. Nullable fields are forced with !! in some places and defaulted in others, so a missing
 * value can throw instead of yielding null.
 */
package com.valmetia.gaochi.model

data class LastNotice(
    val id : String,//消息id
    val date : String,//消息时间
    val type : Int,//消息类别，1=通知消息，2=考勤会话，3=工作流，4=公文,
                    // 5=票单，6=会议，7=考勤提醒，8=待办提醒，9=日志提醒，
                    // 10=周期提醒，11=指令，12=汇报，13=采购 ,14=会议通知, 15=订阅消息
    val title : String,//标题
    val notnum : Int = 0,
    val num: Int = 0,
    val number: String,//标识，唯一id

    val typeid: String,
    val tplid: String,
    val uid: String,

    val types: String,//通知消息类型代码
    val name: String?,//审核人员
    val pic: String?,//审核人员的头像
    val subject: String?,//通知消息类型,1-个人，2-部门，3-全部
    val read_num: String?,//通知已读人员

    val sender_id: String,//1=消息表ID，2=考勤分组ID，3=工作流消息表ID，4=公文表ID，
                                // 5=票单表ID，6=会口表ID，7=考勤提醒ID，8=待办提醒表ID，9=日志提醒ID,
                                // 10=周期提醒

    val meeting_id: String,//会议id
    val receiver_id: String,//会议接收人id
    val message: String,//会议通知消息

    val status: String,//状态

    val content: String,//会议消息内容详情
    val is_read: Int,//是否已读，0=未读，1=已读,会议
    val message_type: Int,//消息类型，1-回复会议通知，2-邀请消息

    val documentid: String,//公文id
    val annex: String,//附件url集合
    val key: String,//附件key集合

    val readuser: String,
    val pertype: String = "0",
    val tpltype: String?,
    val fileid: String?,
    val editor_content: String?,
    val editor_content_url: String?,

    val typename: String,//模块名称

    //流程主类型
    val flowname: String,
    val flowuser: String
) {
    fun getDocument(): DocumentMessage? {
        // Any type but 3 gives null; for example, type 1 returns null before name is read.
        if (type != 3) return null
        // name!! throws NullPointerException when name is null, while a null pic becomes an empty
        // string.
        return DocumentMessage(
            id,
            date,
            type,
            title,

            number,

            tpltype,
            tplid,
            uid,
            fileid,
            editor_content,
            editor_content_url,

            pertype,

            typename,

            name!!,
            pic ?: "",

            flowname,
            flowuser
        )
    }

    fun getWorkFlow(): WorkFlowMessage? {
        if (type != 3) return null
        // As in getDocument, a null name throws here, and a null pic falls back to an empty
        // string.
        return WorkFlowMessage(
            id,
            date,
            type,
            title,

            number,

            typeid,
            tplid,
            uid,

            types,//通知消息类型代码
            name!!,//审核人员
            pertype,

            notnum,
            num,

            typename,

            pic ?: "",
            flowname,
            flowuser,


            )
    }

    /**
     * Builds without a type check. pic, read_num and name are all forced non-null, so a record
     * missing any of them throws NullPointerException.
     */
    fun getNotice(): NoticeMessage{
        return NoticeMessage(
            id,
            date,
            type,
            title,
            pic!!,
            read_num!!,
            notnum,
            num,
            name!!
        )
    }
}
