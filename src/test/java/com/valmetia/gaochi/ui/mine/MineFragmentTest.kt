package com.valmetia.gaochi.ui.mine

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmetia.gaochi.R
import com.valmetia.gaochi.ui.mine.OfficeStandIn.base
import com.valmetia.gaochi.ui.mine.OfficeStandIn.idleUntil
import com.valmetia.gaochi.ui.mine.OfficeStandIn.login
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {

    @After
    fun logOut() = OfficeStandIn.logOut()

    @Test
    fun userCardAndMenusOpenTheirScreens() {
        login("zhangwei")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setContentView(FrameLayout(host).apply { id = R.id.fl_content })
        host.supportFragmentManager.beginTransaction().add(R.id.fl_content, MineFragment()).commitNow()
        idleUntil { true }
        val root = host.findViewById<View>(R.id.fl_content)
        val card = root.findViewById<View>(R.id.item_user_info)
        assertEquals(listOf("张伟", "研发一组-软件工程师", "13800000101", "高驰科技有限公司"),
            listOf(R.id.tv_username, R.id.tv_position, R.id.tv_phone, R.id.tv_company).map { card.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, root.findViewById<View>(R.id.lml_salary).visibility)

        fun opens(view: View) = view.performClick().let { shadowOf(host).nextStartedActivity }
        assertEquals(BaseInfoSettingsActivity::class.java.name, opens(card).component!!.className)
        assertEquals(BaseInfoSettingsActivity::class.java.name, opens(root.findViewById(R.id.lml_system_setting)).component!!.className)
        assertEquals(FeedbackActivity::class.java.name, opens(root.findViewById(R.id.lml_feedback)).component!!.className)
        for ((id, page) in listOf(R.id.item_knowledge_manager to "knowledge", R.id.lml_reset_pwd to "setup")) {
            val web = opens(root.findViewById(id))
            assertEquals(BaseWebViewActivity::class.java.name, web.component!!.className)
            assertTrue(web.getStringExtra("linker")!!.startsWith("$base/h5/$page?userid=101&token="))
        }
    }
}
