package com.valmetia.gaochi.ui.mine

import android.app.Activity
import android.widget.TextView
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.OfficeStandIn.login
import com.valmetia.gaochi.OfficeStandIn.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyUsernameActivityTest {

    @After
    fun logOut() = OfficeStandIn.leave()

    private fun rename(name: String): ModifyUsernameActivity {
        val activity = OfficeStandIn.launch(ModifyUsernameActivity::class.java)
        activity.findViewById<TextView>(R.id.et_username).text = name
        activity.mTitle!!.rightText.performClick()
        return activity
    }

    @Test
    fun newNameIsKeptByTheServerAndTheUser() {
        login("zhangwei")
        val activity = rename(" 张三 ")
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("张三", UserLiveData.get().value!!.name)
        login("zhangwei", fresh = false)
        assertEquals("张三" to "张三", user("101")["name"].asString to UserLiveData.get().value!!.name)
    }

    @Test
    fun blankNameIsRefusedWithoutACall() {
        login("zhangwei")
        val activity = rename("   ")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals("张伟", user("101")["name"].asString)
    }
}
