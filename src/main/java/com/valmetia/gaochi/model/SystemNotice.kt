/*
 * Holds one notice record with its flow, meeting and read-status fields. setTypeByStr sets the
 * numeric type from a category string. isRead and setRead both work on the mutable is_read field.
 */
package com.valmetia.gaochi.model

data class SystemNotice(
        val id: String,
        val title: String,
        val number: String,
        val date: String,
        val pertype: String,
        val tpltype: String,//流程模板类型（tot系统专用 自定义模板 tot-all所有模块，tot_document公文签报..）
        val tplid: String,//流程模板id
        val flowid: String,//流程id
        val flownum: String,//流程文号
        var type: Int,//1会议通知 2公告通知 7工作流 6公文流转
        val flowname: String,
        var subject: String?,
        val name: String?,
        val perid: String?,//发布人id
        val category: String,//类别
        val receive: String,//接收人名称Array (type =“meeting”时为参会人员名称Array)
        val phonereceive: String,
        val content: String?,
        val appendix: String,//附件<当为公文工作流类型赋值url为standardfile即为标准方案
        val uid: String,
        val pic: String,//发布人头像
        val message: String?,

        val meeting_id: String,//会议id
        val wid: String?,
        var is_read: Int?,
        val step: String,//当 type“= 7”时显示我的工作流与审核节点的步骤
        val step_name: String,//审核环节名称
        val designationdate: String = "",
        val rid: String = "",//通知记录id
        val readdate: String = "",
        val appid: String = "",//模块id
        val message_type: Int?//消息类型 1.未读2.提醒
) {
    fun setTypeByStr(typeStr: String) {
        // Each known string maps to one code: "meeting" gives 1 and "salary" gives 8. Any other
        // string, including ALL, gives 0.
        type = when (typeStr) {
            MEETING -> 1
            PROCLAMATION -> 2
            NOTICE -> 3
            WORK_FLOW -> 7
            DOCUMENT -> 6
            DOCUMENT_READ -> 9
            SALARY -> 8
            else -> 0
        }
    }

    fun isRead(): Boolean {
        // A null flag counts as read, so only a non-null value other than 1 reads as unread.
        return is_read == null || is_read == 1
    }

    fun setRead() {
        // Because is_read is a constructor property, this change also changes equals and hashCode
        // for this instance.
        is_read = 1
    }

    companion object {
        const val MEETING = "meeting"
        const val PROCLAMATION = "proclamation"//公告
        const val NOTICE = "notice"//通知
        const val WORK_FLOW = "work"
        const val DOCUMENT = "document"
        const val SALARY = "salary"//工资
        const val DOCUMENT_READ = "document_read"//阅知
        /**
         * setTypeByStr has no branch for this value.
         */
        const val ALL = "all"
    }
}
