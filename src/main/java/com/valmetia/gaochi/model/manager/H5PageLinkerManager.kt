/*
 * Builds the web page URLs the app opens for each feature, from a server-supplied H5PageLinker
 * whose fields hold the base address of each page. The linker is kept in the private linker field.
 * It is loaded lazily from DataProvider under "h5_page_linker" and replaced by updateH5PageLinker,
 * which also saves it there. Each feature getter picks one field and passes it to
 * getLinker(String, List), which appends the current user's id and token plus any extra query
 * pairs. getLinkerBundle and getDetailLinkerBundle map a page-title constant to one of those
 * getters and pack the title and URL into a Bundle.
 */
package com.valmetia.gaochi.model.manager

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.H5PageLinker
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.ui.xtoast

object H5PageLinkerManager {

    const val MY_INFO = "我的资料"
    const val JOURNAL = "工作日志"
    const val ATTENDANCE = "在线考勤"
    const val APPROVAL = "我的审批"
    const val SYSTEM = "规章制度"
    const val MEETING_LIST = "会议列表"
    const val WORKBENCH_MEETING_LIST = "会议室"
    const val CAR_LIST = "派车消息"
    const val CAR_DETAIL = "派车详情"
    const val KNOWLEDGE = "知识管理"
    const val SETUP = "密码修改"
    const val BOOK = "图书管理"
    const val NOTICE_DETAIL = "公告详情"
    const val SCHEDULE_LIST = "日程详情"
    const val NOTICE_LIST = "公告列表"
    const val ANNOUNCEMENT_LIST = "通知列表"
    const val MEETING_DETAIL = "邀请会议详情"
    const val APPROVAL_LIST = "审批列表"
    /**
     * Differs from MEETING_DETAIL_INFO only by the surrounding spaces in that constant, so the two
     * titles reach different branches in getDetailLinkerBundle.
     */
    const val REGISATRATION_DETAIL = "会议详情"
    const val SCHEDULE_MEETING_ROOM_LIST = "会议室列表"
    const val SCHEDULE = "新增日程"
    const val DOCUMENTS = "公文管理"
    const val DOCUMENTS_DETAIL = "公文详情"
    const val ANNOUNCEMENT_DETAIL = "通知详情"
    /**
     * Holds the same text as SYSTEM, so a RULE title matches the SYSTEM branch of getLinkerBundle.
     */
    const val RULE = "规章制度"
    const val VOTE = "投票"
    const val ABOUT = "关于我们"
    const val PARTY_AFFAIRS = "党建工作"
    const val NEWS_DETAIL = "详情"
    const val MEETING_DETAIL_INFO = " 会议详情 "
    const val APPROVAL_DETAIL = "审批详情"
    const val SALARY = "工资条"
    const val APPROVAL_MEETING = "会议审批"
    const val HANDLE_DETAIL = "公文办理"
    const val READ_DOCUMENT = "阅读公文"

    /**
     * In-memory copy of the page linker. It stays null until getLinker() parses a stored copy or
     * updateH5PageLinker succeeds.
     */
    private var linker: H5PageLinker? = null

    /**
     * Reads storage only while the cache is null. If no copy is stored, or the stored string is
     * empty, it returns null and tries storage again on the next call.
     */
    private fun getLinker(): H5PageLinker? {
        if (linker == null) {
            val linkerInfo = DataProvider.getString("h5_page_linker")
            linker = if (!TextUtils.isEmpty(linkerInfo)) {
                Gson().fromJson(linkerInfo, H5PageLinker::class.java)
            } else {
                null
            }
        }
        return linker
    }

    /**
     * Runs asynchronously. On success the fetched linker is saved under the same "h5_page_linker"
     * key that getLinker() reads, and it becomes the cache. On failure the second element of the
     * error pair is shown as a toast, and any cached linker stays in place.
     */
    fun updateH5PageLinker() {
        DeferredCallback(ApiManager.api.getH5PageLinker()).kromise()
            .then<H5PageLinker> {
                Log.d("H5PageLinkerManager", "")
                DataProvider.putModel("h5_page_linker", it)
                linker = it
            }
            .fail<Pair<String, String>> {
                xtoast(it.second)
            }
    }


    /**
     * Callers should check this before any feature getter, because each getter dereferences
     * getLinker() with !! and throws NullPointerException while no linker is cached or stored.
     * Calling it can itself trigger the lazy load from storage.
     */
    fun isH5PageReady(): Boolean {
        return getLinker() != null
    }


    /**
     * 我的资料
     * @return String
     */
    fun getMyInformationLinker(): String {
        return getLinker(getLinker()!!.myInformation)
    }

    /**
     * 工作日志
     * @return String
     */
    fun getJournalLinker(): String {
        return getLinker(getLinker()!!.journal)
    }

    /**
     * 在线考勤
     * @return String
     */
    fun getAttendanceLinker(): String {
        return getLinker(getLinker()!!.attendance)
    }

    /**
     * 我的审批
     * @return String
     */
    fun getApprovalLinker(): String {
        return getLinker(getLinker()!!.approval)
    }

    /**
     * 规章制度
     * @return String
     */
    fun getSystemLinker(): String {
        return getLinker(getLinker()!!.system)
    }

    /**
     * 会议室
     * @return String
     */
    fun getMeetingListLinker(): String {
        // Uses the workbenchmeetingllist field. The meeting field is read by getMeetingLinker
        // instead.
        return getLinker(getLinker()!!.workbenchmeetingllist)
    }

    /**
     * 派车消息列表
     * @return String
     */
    fun getCarListLinker(): String {
        return getLinker(getLinker()!!.messageCar)
    }

    /**
     * 派车消息详情
     * @return String
     */
    fun getCarDetailLinker(id: String): String {
        // Reads the same messageDetailCar field as getMessageDetailCar, so for the same id both
        // return the same URL.
        return getLinker(getLinker()!!.messageDetailCar, arrayListOf("id" to id))
    }

    /**
     * 知识管理
     * @return String
     */
    fun getKnowledgeLinker(): String {
        return getLinker(getLinker()!!.knowledge)
    }

    /**
     * 图书管理
     * @return String
     */
    fun getBookLinker(): String {
        return getLinker(getLinker()!!.book)
    }

    /**
     * 密码修改
     * @return String
     */
    fun getSetupLinker(): String {
        return getLinker(getLinker()!!.setup)
    }

    /**
     * 日程详情
     * @return String
     */
    fun getScheduleListLinker(id: String): String {
        // Despite the list-style name, this takes an id and appends it as the "id" parameter.
        return getLinker(getLinker()!!.schedulelist, arrayListOf("id" to id))
    }

    /**
     * 公告详情
     * @return String
     */
    fun getNoticeLinker(id: String): String {
        return getLinker(getLinker()!!.notice, arrayListOf("id" to id))
    }

    /**
     * 通知详情
     * @return String
     */
    fun getAnnouncementLinker(id: String): String {
        return getLinker(getLinker()!!.announcement, arrayListOf("id" to id))
    }

    /**
     * 通知列表
     * @return String
     */
    fun getAnnouncementListLinker(): String {
        return getLinker(getLinker()!!.announcementlist)
    }


    /**
     * 公告列表
     * @return String
     */
    fun getNoticeListLinker(): String {
        return getLinker(getLinker()!!.noticelist)
    }

    /**
     * 会议列表
     * @return String
     */
    fun getMeetingLinker(): String {
        return getLinker(getLinker()!!.meeting)
    }
    /**
     * 审批列表
     * @return String
     */
    fun getApprovalListLinker(): String {
        return getLinker(getLinker()!!.approvallist)
    }

    /**
     * 会议详情
     * @return String
     */
    fun getRegistrationLinker(id: String): String {
        return getLinker(getLinker()!!.registration, arrayListOf("id" to id))
    }

    /**
     * 会议室列表
     * @return String
     */
    fun getScheduleMeetingList(): String {
        return getLinker(getLinker()!!.schedulemeetingllist)
    }

    /**
     * 新增日程
     * @return String
     */
    fun getScheduleLinker(): String {
        return getLinker(getLinker()!!.schedule)
    }

    /**
     * 公文管理
     * @return String
     */
    fun getDocuments(): String {
        return getLinker(getLinker()!!.documents)
    }

    /**
     * 阅读公文
     * @return String
     */
    fun readDocument(id: String, type: String, tplid: String, rid: String): String {
        // Parameters are appended in the order of this list: id, type, tplid, rid.
        return getLinker(
            getLinker()!!.readyDetail,
            arrayListOf("id" to id, "type" to type, "tplid" to tplid, "rid" to rid)
        )
    }

    /**
     * 关于我们
     * @return String
     */
    fun getAbout(id: String): String {
        return getLinker(getLinker()!!.about, arrayListOf("id" to id))
    }

    /**
     * 投票
     * @return String
     */
    fun getVote(): String {
        return getLinker(getLinker()!!.vote)
    }

    /**
     * 党建工作
     * @return String
     */
    fun getPartyAffairs(id: String): String {
        return getLinker(getLinker()!!.partyAffairs, arrayListOf("id" to id))
    }

    /**
     * 详情
     * @return String
     */
    fun getNewsDetail(id: String): String {
        return getLinker(getLinker()!!.newsDetail, arrayListOf("id" to id))
    }

    /**
     * 通知详情
     * @return String
     */
    fun getNoticeDetail(id: String): String {
        return getLinker(getLinker()!!.noticeDetail, arrayListOf("id" to id))
    }

    /**
     * 邀请会议详情
     * @return String
     */
    fun getMeetingDetail(id: String): String {
        return getLinker(getLinker()!!.meetingDetail, arrayListOf("id" to id))
    }

    /**
     * 会议审批
     * @return String
     */
    fun getApprovalMeeting(id: String): String {
        return getLinker(getLinker()!!.approvalMeeting, arrayListOf("id" to id))
    }

    /**
     * 审批详情
     * @return String
     */
    fun getApprovalDetail(id: String): String {
        return getLinker(getLinker()!!.approvalDetail, arrayListOf("id" to id))
    }

    /**
     * 会议详情
     * @return String
     */
    fun getDetailInfo(id: String): String {
        return getLinker(getLinker()!!.detailInfo, arrayListOf("id" to id))
    }

    /**
     * 工资条
     * @return String
     */
    fun getSalary(id: String): String {
        return getLinker(getLinker()!!.salary, arrayListOf("id" to id))
    }

    /**
     * 审批详情
     * @return String
     */
    fun getApprovalDetail(
        id: String,
        type: String,
        step: String,
        uid: String,
        perid: String,
        flownum: String
    ): String {
        // The id argument is sent under the key "workid". flownum is appended before perid, which
        // is the reverse of the argument order.
        return getLinker(
            getLinker()!!.approvalInfo,
            arrayListOf(
                "workid" to id,
                "type" to type,
                "step" to step,
                "uid" to uid,
                "flownum" to flownum,
                "perid" to perid
            )
        )
    }

    /**
     * 公文办理
     * @return String
     */
    fun getHandleDetail(
        id: String,
        type: String,
        tplid: String,
        step: String,
        perid: String,
        flownum: String
    ): String {
        return getLinker(
            getLinker()!!.handleDetail,
            arrayListOf(
                "id" to id,
                "type" to type,
                "tplid" to tplid,
                "step" to step,
                "flownum" to flownum,
                "perid" to perid
            )
        )
    }

    /**
     * 派车详情
     * @return String
     */
    fun getMessageDetailCar(id: String): String {
        return getLinker(getLinker()!!.messageDetailCar, arrayListOf("id" to id))
    }

    /**
     * 规章制度
     * @return String
     */
    fun getRule(): String {
        // Returns the same URL as getSystemLinker, because both read the system field.
        return getLinker(getLinker()!!.system)
    }

    /**
     * Builds the URL as base, then userid and token, then each pair as "&key=value". Example: base
     * "a/b", user id 5, token t, params [("id","9")] gives "a/b?userid=5&token=t&id=9". A base
     * that already has "?" gets "&userid=" instead. Values are inserted exactly as given, with no
     * encoding.
     */
    fun getLinker(linker: String, params: List<Pair<String, String>>? = null): String {
        // Each pair adds "&first=second" in list order, so a null or empty list leaves this as ""
        // and only userid and token are added.
        var params1 = ""
        params?.forEach {
            params1 = params1 + "&" + it.first + "=" + it.second
        }
        // When no user is set, string templates print user?.id and user?.token as the text "null".
        val user = UserLiveData.get().value
        var url = if (linker.contains("?")) {
            "${linker}&userid=${user?.id}&token=${user?.token}$params1"
        } else {
            "${linker}?userid=${user?.id}&token=${user?.token}$params1"
        }
        return url
    }

    fun getLinkerBundle(type: String): Bundle {
        // Only titles listed here produce a URL. Any other title, including detail titles, leaves
        // linker as "". The branches call getters that use !!, so a missing page linker throws
        // here for a listed title.
        val linker = when (type) {
            WORKBENCH_MEETING_LIST -> getMeetingListLinker()
            JOURNAL -> getJournalLinker()
            SCHEDULE_MEETING_ROOM_LIST -> getScheduleMeetingList()
            ATTENDANCE -> getAttendanceLinker()
            APPROVAL -> getApprovalLinker()
            SYSTEM -> getSystemLinker()
            MY_INFO -> getMyInformationLinker()
            MEETING_LIST -> getMeetingLinker()
            KNOWLEDGE -> getKnowledgeLinker()
            BOOK -> getBookLinker()
            SETUP -> getSetupLinker()
            ANNOUNCEMENT_LIST -> getAnnouncementListLinker()
            NOTICE_LIST -> getNoticeListLinker()
            APPROVAL_LIST -> getApprovalListLinker()
            SCHEDULE -> getScheduleLinker()
            DOCUMENTS -> getDocuments()
            VOTE -> getVote()
            else -> ""
        }
        // Consumers read the title under "h5_title" and the URL under "linker". For an unknown
        // title, the "linker" value is an empty string.
        return bundleOf("h5_title" to type, "linker" to linker)
    }

    /**
     * Same contract as getLinkerBundle, but for pages that need a record id. Each branch passes
     * the id as a query parameter, and an unmatched title gives "".
     */
    fun getDetailLinkerBundle(type: String, id: String): Bundle {
        val linker = when (type) {
            SCHEDULE_LIST -> getScheduleListLinker(id)
            REGISATRATION_DETAIL -> getRegistrationLinker(id)
            NOTICE_DETAIL -> getNoticeLinker(id)
            // ANNOUNCEMENT_DETAIL uses getNoticeDetail, which reads the noticeDetail field.
            // getAnnouncementLinker reads the announcement field and is not used here.
            ANNOUNCEMENT_DETAIL -> getNoticeDetail(id)
            MEETING_DETAIL -> getMeetingDetail(id)
            ABOUT -> getAbout(id)
            PARTY_AFFAIRS -> getPartyAffairs(id)
            SALARY -> getSalary(id)
            // APPROVAL_MEETING calls the one-argument getApprovalDetail, so the URL comes from the
            // approvalDetail field, not from the approvalMeeting field read by getApprovalMeeting.
            APPROVAL_MEETING -> getApprovalDetail(id)
            NEWS_DETAIL -> getNewsDetail(id)
            CAR_DETAIL -> getMessageDetailCar(id)
            // Matches only the exact title with leading and trailing spaces. A trimmed title
            // matches REGISATRATION_DETAIL instead and gets the registration URL.
            MEETING_DETAIL_INFO -> getDetailInfo(id)
            else -> ""
        }
        return bundleOf("h5_title" to type, "linker" to linker)
    }


}
