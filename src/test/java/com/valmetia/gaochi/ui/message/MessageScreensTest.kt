/*
 * Checks the message screens without MainActivity. After a login through OfficeStandIn, each
 * screen is built directly with Robolectric, carrying the extras its caller would pass. idleUntil
 * runs the main looper until no OkHttp call is in flight and the condition holds. The row helpers
 * read only laid-out children, which is why many waits check both the adapter's item count and
 * childCount. Every launched controller is destroyed after the test.
 */
package com.valmetia.gaochi.ui.message

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.common.refresh.layout.SmartRefreshLayout
import com.common.refresh.layout.constants.RefreshState
import com.common.widget.recycler.DataRecyclerAdapter
import com.google.android.material.tabs.TabLayout
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.OfficeStandIn.base
import com.valmetia.gaochi.OfficeStandIn.login
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.LastNotice
import com.valmetia.gaochi.network.RetrofitClient
import com.valmetia.gaochi.ui.message.system.SysMsgActivity
import com.valmetia.gaochi.ui.message.system.SysMsgFragment
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.web.FileReaderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.time.Duration

/** The message screens, launched as their callers launch them, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {
    /**
     * Holds every controller built by launch, so teardown can destroy all screens a test opened.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun pointTheAppAtTheStandIn() = OfficeStandIn.fresh()

    @After
    fun closeScreens() {
        // Screens go through pause, stop and destroy in lifecycle order before
        // OfficeStandIn.forget runs.
        opened.forEach { it.pause().stop().destroy() }
        OfficeStandIn.forget()
    }

    /** Runs the main looper (and its clock) until no request runs and done holds: Retrofit answers on the main thread. */
    private fun idleUntil(done: () -> Boolean) {
        // A ten-second wall-clock limit; past it, check throws IllegalStateException with "not in
        // time".
        val end = System.currentTimeMillis() + 10_000
        // OkHttp's dispatcher, whose running count covers calls still in flight.
        val calls = RetrofitClient.instance.client.dispatcher()
        // A condition that already holds still waits for running calls, so a late answer cannot
        // change the views after the check.
        while (calls.runningCallsCount() > 0 || !done()) {
            check(System.currentTimeMillis() < end) { "not in time" }
            // The sleep gives network threads real time. idleFor then moves the looper clock 100
            // ms and runs what fell due, such as countdown ticks.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Runs whatever the last answer posted before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * bundleOf turns the pairs into intent extras. The controller is recorded before setup, which
     * drives the activity through create, start and resume.
     */
    private fun <A : Activity> launch(cls: Class<A>, vararg extras: Pair<String, Any?>): A =
        Robolectric.buildActivity(cls, Intent().putExtras(bundleOf(*extras))).also { opened += it }.setup().get()

    /** MessageFragment as MainActivity holds it: a tab page in a container. */
    private fun messageFragment(): Pair<AppCompatActivity, RecyclerView> {
        val host = launch(AppCompatActivity::class.java)
        host.setContentView(FrameLayout(host).apply { id = R.id.fl_container })
        // commitNow adds the fragment at once, so its view exists when the list is looked up.
        host.supportFragmentManager.beginTransaction().add(R.id.fl_container, MessageFragment()).commitNow()
        return host to host.findViewById(R.id.refresh_recycler)
    }

    /**
     * Reads attached rows only. childCount counts laid-out views, not adapter items, so an adapter
     * of 10 may yield fewer texts.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun RecyclerView.click(position: Int, id: Int = View.NO_ID) {
        // A row that is not laid out has no holder and the !! throws, so scroll to the row first.
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == View.NO_ID) row else row.findViewById(id)).performClick()
    }

    private fun RecyclerView.scrollToEnd() {
        // Scrolling far past the end reaches the last row so the list can load its next page, and
        // idle runs the posted work.
        scrollBy(0, 100_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next recorded start off the shadow's queue, in start order.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    private fun Intent.linker() = getStringExtra("linker")!!

    /**
     * Recursion stops at any view that is not VISIBLE. A match therefore needs every level from
     * the root down to be visible, and the whole text must be equal.
     */
    private fun visibleText(root: View, text: String): Boolean = when {
        root.visibility != View.VISIBLE -> false
        root is TextView -> root.text.toString() == text
        root is ViewGroup -> (0 until root.childCount).any { visibleText(root.getChildAt(it), text) }
        else -> false
    }

    private fun Fragment.recycler() = requireView().findViewById<RecyclerView>(R.id.refresh_recycler)

    /** Opens SysMsgActivity's type list and picks the type. */
    private fun Activity.chooseType(name: String) {
        // Tapping the type label opens ll_types; first throws if no TextView carries exactly this
        // name.
        findViewById<TextView>(R.id.tv_msg_type).performClick()
        findViewById<ViewGroup>(R.id.ll_types).let { types ->
            (0 until types.childCount).map { types.getChildAt(it) }.first { it is TextView && it.text == name }.performClick()
        }
    }

    @Test
    fun latestMessagesMergeTheKindsWithTheSystemMessageAndOpenTheirLists() {
        login()
        val (host, recycler) = messageFragment()
        // Three rows: the two kinds merged with the system message, all laid out.
        idleUntil { recycler.adapter!!.itemCount == 3 && recycler.childCount == 3 }
        assertEquals(listOf("通知公告", "工作流", "系统消息"), recycler.texts(R.id.tv_message_type))
        // The system message row's title reads 通知公告.
        assertEquals("通知公告", recycler.texts(R.id.tv_message_title)[2])
        assertEquals(listOf("12", "2", "5"), recycler.texts(R.id.tv_unread_count))
        recycler.click(0)
        host.next().let {
            assertEquals(ReadableMessageActivity::class.java.name, it.component!!.className)
            // The row's page type 1, 12 unread and 3 read are passed on, and -1 marks a missing
            // extra.
            assertEquals(listOf(1, 12, 3), listOf("page_type", "unread_count", "read_count").map { k -> it.getIntExtra(k, -1) })
        }
        recycler.click(2)
        assertEquals(SysMsgActivity::class.java.name, host.next().component!!.className)
    }

    @Test
    fun aLatestMessageOpensTheScreenOfItsType() {
        login()
        val (host, recycler) = messageFragment()
        idleUntil { recycler.childCount == 3 }
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as DataRecyclerAdapter<LastNotice, *>
        val row = adapter.data[0]
        // Expected screen per type, in the form built by seen: a web page name, a
        // ReadableMessageActivity page type, a SystemMessageActivity message type, or a class
        // name.
        val opens = mapOf(
            1 to "newsDetail", 3 to "page_type 2", 4 to "page_type 3", 5 to "partyAffairs",
            6 to MeetingMessageActivity::class.java.name, 7 to "system", 8 to "proclamation", 9 to "vote"
        )
        for ((type, screen) in opens) {
            // Row 0 is replaced by a copy with the next type, and idle lets the list rebind before
            // the click.
            adapter.replace(row.copy(type = type), 0)
            shadowOf(Looper.getMainLooper()).idle()
            recycler.click(0)
            val intent = host.next()
            val seen = when (intent.component!!.className) {
                // The page name sits between /h5/ and ?; for example, a link with /h5/vote?id=1
                // gives vote.
                BaseWebViewActivity::class.java.name -> intent.linker().substringAfter("/h5/").substringBefore("?")
                ReadableMessageActivity::class.java.name -> "page_type " + intent.getIntExtra("page_type", 0)
                SystemMessageActivity::class.java.name -> intent.getStringExtra("sys_msg_type")
                else -> intent.component!!.className
            }
            // The message names the type that failed.
            assertEquals("type $type", screen, seen)
        }
    }

    @Test
    fun withoutSystemMessagesTheLatestListHoldsTheOtherKindsOnly() {
        // wuting has no system messages, so only two rows remain.
        login("wuting")
        val (_, recycler) = messageFragment()
        idleUntil { recycler.adapter!!.itemCount == 2 && recycler.childCount == 2 }
        assertEquals(listOf("通知公告", "工作流"), recycler.texts(R.id.tv_message_type))
    }

    @Test
    fun companyNoticesPageToTheEndAndTheSearchNarrowsThemDownToTheEmptyState() {
        login()
        // The intent says 9 unread, yet the tab must read 12 after loading, so the tab count
        // follows the loaded data.
        val activity = launch(ReadableMessageActivity::class.java, "page_type" to 1, "unread_count" to 9, "read_count" to 3)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Two SearchableFragments, unread first and read second, each with its own list.
        val (unread, read) = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>().map { it.recycler() }
        // The unread list's first page stops at 10 of 12, and the 3 read rows fit one page.
        idleUntil { unread.adapter!!.itemCount == 10 && read.adapter!!.itemCount == 3 }
        assertEquals(listOf("未读(12)", "已读(3)"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })

        unread.scrollToEnd()
        // The next page adds the last 2, giving 12.
        idleUntil { unread.adapter!!.itemCount == 12 }
        val footer = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>()[0].requireView().findViewById<TextView>(R.id.refresh_footer)
        // A further scroll finds nothing more: the footer must say so and the count must stay 12.
        unread.scrollToEnd()
        idleUntil { footer.text == "没有更多数据了" }
        assertEquals(12, unread.adapter!!.itemCount)

        val search = activity.findViewById<EditText>(R.id.et_search)
        search.setText("消防")
        // The search key runs the query in both tabs. One read notice matches, and the unread tab
        // shows the empty text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { read.adapter!!.itemCount == 1 && visibleText(unread.rootView, "暂无数据") }
        tabs.getTabAt(1)!!.select()
        idleUntil { read.childCount == 1 }
        assertEquals(listOf("关于开展消防安全演练的通知"), read.texts(R.id.tv_message_content))
    }

    @Test
    fun readingACompanyNoticeLowersTheUnreadCount() {
        login()
        val activity = launch(ReadableMessageActivity::class.java, "page_type" to 1, "unread_count" to 12, "read_count" to 3)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>()[0]
        val unread = fragment.recycler()
        idleUntil { unread.childCount > 0 }
        unread.click(0)
        val page = activity.next()
        assertEquals("通知详情", page.getStringExtra("h5_title"))
        // The detail link carries user id 101 and a token.
        assertTrue(page.linker(), page.linker().startsWith("$base/h5/noticeDetail?userid=101&token="))
        val refresh = fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // Waits for the first load's refresh to end, so autoRefresh starts from idle.
        idleUntil { refresh.state == RefreshState.None }
        URL(page.linker()).readText()
        refresh.autoRefresh()
        // The test requests the notice page itself, as the web view would. After that, a refresh
        // must lower the unread tab from 12 to 11.
        idleUntil { tabs.getTabAt(0)!!.text == "未读(11)" }
    }

    @Test
    fun workflowsShowTheirApprovalStateAndOpenTheApprovalOfTheirNumber() {
        login()
        val activity = launch(ReadableMessageActivity::class.java, "page_type" to 2, "unread_count" to 2, "read_count" to 2)
        val unread = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>()[0].recycler()
        idleUntil { unread.childCount == 2 }
        assertEquals(listOf("张伟 - 报销", "张伟 - 加班"), unread.texts(R.id.tv_message_title))
        // Each row shows its approval state as text.
        assertEquals(listOf("未审批", "退回"), unread.texts(R.id.tv_status))
        assertEquals("标题: 徐明的报销申请", unread.texts(R.id.tv_content)[0])
        unread.click(0)
        val page = activity.next()
        assertEquals("审批详情", page.getStringExtra("h5_title"))
        // The approval link must end with the first row's work id, type, step, uid, flow number
        // and perid.
        assertTrue(page.linker(), page.linker().endsWith("&workid=2&type=0&step=1&uid=111&flownum=BX20240625003&perid=101"))
    }

    @Test
    fun aRefreshThatBringsNoWorkflowsEndsAndShowsTheEmptyPage() {
        // lina has no workflows. A refresh must still end, with the state back to None and the
        // empty page shown.
        login("lina")
        val activity = launch(ReadableMessageActivity::class.java, "page_type" to 2, "unread_count" to 0, "read_count" to 0)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>()[0]
        idleUntil { visibleText(fragment.requireView(), "暂无数据") }
        val refresh = fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        refresh.autoRefresh()
        idleUntil { refresh.state == RefreshState.None }
        assertTrue(visibleText(fragment.requireView(), "暂无数据"))
    }

    @Test
    fun documentsToHandleOpenTheHandlingPageAndDocumentsToReadTheReadingPage() {
        login()
        val activity = launch(ReadableMessageActivity::class.java, "page_type" to 3, "unread_count" to 4, "read_count" to 2)
        // Documents get one tab only, where notices get two.
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        val list = activity.supportFragmentManager.fragments.filterIsInstance<SearchableFragment>().single().recycler()
        idleUntil { list.adapter!!.itemCount == 4 && list.childCount > 1 }
        assertEquals("标题: 关于申请购置测试服务器的请示", list.texts(R.id.tv_content)[0])
        list.click(0)
        // Row 0 is one to read and row 1 is one to handle, and each opens its own page.
        assertEquals("阅读公文" to "readyDetail", activity.next().let { it.getStringExtra("h5_title") to it.linker().substringAfter("/h5/").substringBefore("?") })
        list.click(1)
        assertEquals("公文办理" to "handleDetail", activity.next().let { it.getStringExtra("h5_title") to it.linker().substringAfter("/h5/").substringBefore("?") })
    }

    @Test
    fun systemMessagesFilterByTypeAndReadingOneLowersTheUnreadCount() {
        login()
        val activity = launch(SysMsgActivity::class.java)
        val type = activity.findViewById<TextView>(R.id.tv_msg_type)
        val list = activity.supportFragmentManager.fragments.filterIsInstance<SysMsgFragment>().single().recycler()
        // All 9 system messages load under 全部, and the label counts 5 unread.
        idleUntil { list.adapter!!.itemCount == 9 && type.text == "全部 未读 5" }
        activity.chooseType("规章制度")
        // Filtering to 規章制度 leaves 2 rows, and the unread count in the label stays at 5.
        idleUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 && type.text == "规章制度 未读 5" }
        assertEquals(listOf("考勤管理办法", "报销管理规定"), list.texts(R.id.tv_message_title))
        list.click(0)
        val reader = activity.next()
        // A rule file opens in FileReaderActivity with its file address and name.
        assertEquals(FileReaderActivity::class.java.name, reader.component!!.className)
        assertEquals("$base/uploads/rules/attendance-rules.txt" to "考勤管理办法",
            reader.getStringExtra("preview_url") to reader.getStringExtra("h5_title"))
        // Opening it lowers the label's unread count from 5 to 4.
        idleUntil { type.text == "规章制度 未读 4" }
    }

    @Test
    fun afterATypeWithoutSystemMessagesTheNextTypeLoads() {
        // wangfang logs in with a password of her own account's, not the default one.
        login("wangfang", "888888")
        val activity = launch(SysMsgActivity::class.java)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SysMsgFragment>().single()
        val list = fragment.recycler()
        idleUntil { list.adapter!!.itemCount == 2 }
        activity.chooseType("用车管理")
        // A type with no messages shows the empty text, and the next chosen type must still load
        // its single row.
        idleUntil { visibleText(fragment.requireView(), "暂无数据") }
        activity.chooseType("工资条")
        idleUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals(listOf("您的2024年5月工资条已发放"), list.texts(R.id.tv_message_title))
    }

    @Test
    fun proclamationsOpenTheirNoticeAndATapMarksTheRowRead() {
        login()
        val activity = launch(SystemMessageActivity::class.java, "sys_msg_type" to "proclamation")
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.childCount == 2 }
        assertEquals(listOf("2024年上半年优秀员工名单公告", "关于张伟同志任职的公告"), list.texts(R.id.tv_message_title))
        // The first row is unread, marked by its visible red dot.
        val dot = list.getChildAt(0).findViewById<View>(R.id.v_red_dot)
        assertEquals(View.VISIBLE, dot.visibility)
        list.click(0)
        val page = activity.next()
        assertEquals("公告详情", page.getStringExtra("h5_title"))
        // The notice link ends with the row's id, 19.
        assertTrue(page.linker(), page.linker().startsWith("$base/h5/notice?") && page.linker().endsWith("&id=19"))
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, the holder is fetched again because rebinding may replace the view, and
        // the dot must be gone.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.v_red_dot).visibility)
    }

    @Test
    fun meetingMessagesOpenTheInvitationOrTheMeetingDetails() {
        login()
        val activity = launch(MeetingMessageActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.refresh_recycler)
        // Three messages load but only two rows are laid out, so the third needs a scroll before
        // its click.
        idleUntil { list.adapter!!.itemCount == 3 && list.childCount == 2 }
        assertEquals(listOf("邀请您参加会议：需求评审会", "邀请您参加会议：周例会"), list.texts(R.id.tv_title))
        // The click goes to fl_detail inside the row, not to the row itself.
        list.click(0, R.id.fl_detail)
        assertEquals("邀请会议详情" to "meetingDetail", activity.next().let { it.getStringExtra("h5_title") to it.linker().substringAfter("/h5/").substringBefore("?") })
        list.scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idle()
        list.click(2, R.id.fl_detail)
        // The title keeps its surrounding spaces.
        assertEquals(" 会议详情 " to "detailInfo", activity.next().let { it.getStringExtra("h5_title") to it.linker().substringAfter("/h5/").substringBefore("?") })
    }
}
