package com.valmetia.gaochi.ui.mine

import android.content.Intent
import android.view.View
import com.valmetia.gaochi.AppDriver
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.settle
import com.valmetia.gaochi.ui.login.LoginActivity
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fifth tab of the main screen after a password login, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    private val app = AppDriver()

    @After
    fun close() = app.finish()

    private fun mineTab() {
        app.startOnLogin()
        app.login("zhangwei", "123456") { it is MainActivity }
        app.settle()
        app.tap(R.id.tab_fifth)
        app.runUntil { it is MainActivity && it.supportFragmentManager.findFragmentById(R.id.fl_container) is MineFragment }
    }

    /** The screen that a tap on the view opens; back on the main screen after. */
    private fun opens(view: View): Intent {
        view.performClick()
        app.runUntil { it !is MainActivity }
        app.top.finish()
        app.runUntil { it is MainActivity }
        return app.started.last { it.component?.className != MainActivity::class.java.name }
    }

    @Test
    fun userCardAndMenusOpenTheirScreens() {
        mineTab()
        assertTrue(app.texts().containsAll(listOf("张伟", "研发一组-软件工程师", "13800000101", "高驰科技有限公司")))
        assertEquals(View.GONE, app.view<View>(R.id.lml_salary).visibility)
        for (id in listOf(R.id.item_user_info, R.id.lml_system_setting))
            assertEquals(BaseInfoSettingsActivity::class.java.name, opens(app.view(id)).component!!.className)
        assertEquals(FeedbackActivity::class.java.name, opens(app.view(R.id.lml_feedback)).component!!.className)
        for ((id, page) in listOf(R.id.item_knowledge_manager to "knowledge", R.id.item_library_manager to "book",
                R.id.item_my_info to "myInformation", R.id.lml_reset_pwd to "setup")) {
            val web = opens(app.view(id))
            assertEquals(BaseWebViewActivity::class.java.name, web.component!!.className)
            assertTrue(web.getStringExtra("linker")!!.startsWith("${AppDriver.base}/h5/$page?userid=101&token="))
        }
    }

    @Test
    fun logoutFromTheSettingsReturnsToTheLoginScreenWithoutAUser() {
        mineTab()
        app.tap(R.id.lml_system_setting)
        app.runUntil { it is BaseInfoSettingsActivity }
        app.tap(R.id.btn_logout)
        app.runUntil { it is LoginActivity }
        assertNull(UserLiveData.get().value)
        assertNull(DataProvider.getString("login_user").takeIf { it.isNotEmpty() && it != "null" })
    }
}
