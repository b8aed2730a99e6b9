/*
 * Checks the URLs H5PageLinkerManager builds after OfficeStandIn.login. List pages become
 * base/h5/page with userid and token, detail pages add an id, an unknown title gets an empty link,
 * and the approval page takes six parameters. Each map pairs a title constant with the path
 * segment its link must use.
 */
package com.valmetia.gaochi.model.manager

import com.valmetia.gaochi.model.manager.H5PageLinkerManager as H5
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.OfficeStandIn.base
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page each title opens: the server's link for it, with the user, the token and the item. */
@RunWith(RobolectricTestRunner::class)
class H5PageLinkerManagerTest {

    @After
    fun leave() = OfficeStandIn.leave()

    @Test
    fun eachPageTypeGetsItsOwnLinkWithUserTokenAndItem() {
        // The expected links hard-code userid=101, so they hold only for the user this login
        // produces. The token is taken from the login's result.
        val token = OfficeStandIn.login().token
        val lists = mapOf(
            H5.WORKBENCH_MEETING_LIST to "workbenchmeetingllist", H5.JOURNAL to "journal",
            H5.SCHEDULE_MEETING_ROOM_LIST to "schedulemeetingllist", H5.ATTENDANCE to "attendance",
            H5.APPROVAL to "approval", H5.SYSTEM to "system", H5.MY_INFO to "myInformation", H5.MEETING_LIST to "meeting",
            H5.KNOWLEDGE to "knowledge", H5.BOOK to "book", H5.SETUP to "setup", H5.ANNOUNCEMENT_LIST to "announcementlist",
            H5.NOTICE_LIST to "noticelist", H5.APPROVAL_LIST to "approvallist", H5.SCHEDULE to "schedule",
            H5.DOCUMENTS to "documents", H5.VOTE to "vote")
        for ((title, page) in lists) {
            val bundle = H5.getLinkerBundle(title)
            assertEquals(title, bundle.getString("h5_title"))
            assertEquals("$base/h5/$page?userid=101&token=$token", bundle.getString("linker"))
        }
        val details = mapOf(
            H5.SCHEDULE_LIST to "schedulelist", H5.REGISATRATION_DETAIL to "registration", H5.NOTICE_DETAIL to "notice",
            H5.ANNOUNCEMENT_DETAIL to "noticeDetail", H5.MEETING_DETAIL to "meetingDetail", H5.ABOUT to "about",
            H5.PARTY_AFFAIRS to "partyAffairs", H5.SALARY to "salary", H5.APPROVAL_MEETING to "approvalDetail",
            H5.NEWS_DETAIL to "newsDetail", H5.CAR_DETAIL to "messageDetailCar", H5.MEETING_DETAIL_INFO to "detailInfo")
        for ((title, page) in details)
            assertEquals("$base/h5/$page?userid=101&token=$token&id=7", H5.getDetailLinkerBundle(title, "7").getString("linker"))
        // A title found in neither table still yields a bundle, and its linker is the empty string
        // rather than null.
        assertEquals("", H5.getLinkerBundle("未知").getString("linker"))
        // Example: getApprovalDetail("3","1","2","110","5","QJ1") gives workid=3, type=1, step=2,
        // uid=110, perid=5 and flownum=QJ1. In the URL, flownum comes before perid even though it
        // is the last argument.
        assertEquals("$base/h5/approvalInfo?userid=101&token=$token&workid=3&type=1&step=2&uid=110&flownum=QJ1&perid=5",
            H5.getApprovalDetail("3", "1", "2", "110", "5", "QJ1"))
    }
}
