/*
 * Logs in through AppDriver, then for each push type from 1 to 11 delivers a notification-opened
 * event with one fixed extras JSON. Each delivery must start BaseWebViewActivity with the title
 * and link that H5PageLinkerManager builds for that type. The expected pairs come from calling the
 * manager directly with the same id, step and other fields as the JSON.
 */
package com.valmetia.gaochi.receiver

import android.content.Intent
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notification taps the push service delivers to the declared receiver, on a logged-in app. */
@RunWith(RobolectricTestRunner::class)
class JPushReceiverTest {
    private val app = AppDriver()

    @After
    fun finish() = app.finish()

    @Test
    fun aTappedNotificationOpensThePageOfItsType() {
        app.startOnLogin()
        // The expected links below are built right after this call, so the wait includes
        // H5PageLinkerManager.isH5PageReady() as well as MainActivity showing.
        app.login("zhangwei", "123456") { it is MainActivity && H5PageLinkerManager.isH5PageReady() }
        val m = H5PageLinkerManager
        // Types 1 to 3 already give a title and link pair. The other types give a Bundle, which
        // mapValues turns into its h5_title and linker strings so all entries compare the same
        // way. Type 4's title keeps its surrounding spaces.
        val pages = mapOf(
            1 to ("公文办理" to m.getCarDetailLinker("7")),
            2 to ("公文办理" to m.getHandleDetail("7", "t", "9", "2", "5", "2")),
            3 to ("审批详情" to m.getApprovalDetail("7", "p", "2", "101", "5", "2")),
            4 to m.getDetailLinkerBundle(" 会议详情 ", "7"),
            5 to m.getDetailLinkerBundle("公告详情", "7"),
            6 to m.getDetailLinkerBundle("通知详情", "7"),
            7 to m.getDetailLinkerBundle("详情", "7"),
            8 to m.getDetailLinkerBundle("党建工作", "7"),
            9 to m.getLinkerBundle("投票"),
            10 to m.getLinkerBundle("规章制度"),
            11 to m.getDetailLinkerBundle("工资条", "7")
        ).mapValues { (_, page) -> if (page is Pair<*, *>) page else (page as android.os.Bundle).let { it.getString("h5_title") to it.getString("linker") } }
        for ((type, page) in pages) {
            JPushInterface.deliverNotificationOpened(app.app, "高驰", "新消息",
                """{"type":$type,"id":"7","step":"2","tpltype":"t","tplid":"9","perid":"5","pertype":"p","uid":"101"}""")
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes one recorded intent per call, so each pass sees only the
            // activity its own delivery started.
            val opened = shadowOf(app.app).nextStartedActivity
            assertEquals(BaseWebViewActivity::class.java.name, opened.component!!.className)
            assertEquals("type $type", page, opened.getStringExtra("h5_title") to opened.getStringExtra("linker"))
            assertTrue("type $type", (page.second as String).startsWith(AppDriver.base))
            // The flags must be exactly NEW_TASK plus CLEAR_TOP, and no other flag.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.flags)
        }
    }
}
