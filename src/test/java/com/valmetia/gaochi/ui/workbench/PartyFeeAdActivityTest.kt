package com.valmetia.gaochi.ui.workbench

import android.os.Bundle
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.DialogFragment
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.OfficeStandIn.login
import com.valmetia.gaochi.withText
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PartyFeeAdActivityTest {

    @After
    fun logOut() = OfficeStandIn.leave()

    /**
     * Logs in, opens the screen, waits for the id card and then splits the wait at 2.9 s. Nothing
     * may start before then, and the hand-off must happen within the next 100 ms, which pins the
     * delay at 3 s.
     */
    private fun afterTheImage(user: String, password: String): PartyFeeAdActivity {
        login(user, password)
        val activity = OfficeStandIn.launch(PartyFeeAdActivity::class.java)
        idleUntil { activity.idCard != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // Seen at 2900 ms this is still null, so the screen does not move on early.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    @Test
    fun afterThreeSecondsTheBankPageGetsTheEncryptedIdCard() {
        val activity = afterTheImage("wangfang", "888888")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(BaseWebViewActivity::class.java.name to "我的党费", page.component!!.className to page.getStringExtra("h5_title"))
        val link = page.getStringExtra("linker")!!
        assertTrue(link.startsWith("https://wap.bank.ecitic.com/MsmbV3/rest/jtSkip/001?dftype=2&"))
        // one 1024-bit RSA block of the card number
        assertEquals(128, Base64.decode(link.substringAfter("jiaodf="), Base64.DEFAULT).size)
        // The ad screen closes itself once it has opened the bank page.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAnIdCardAnAlertClosesTheScreen() {
        // This user gets no id card, so no bank page opens and the screen shows an alert tagged
        // "alert".
        val activity = afterTheImage("lina", "123456")
        assertNull(shadowOf(activity).nextStartedActivity)
        val alert = activity.supportFragmentManager.findFragmentByTag("alert") as DialogFragment
        alert.dialog!!.window!!.decorView.withText("确定")!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAnIdCardTheAlertWaitsForTheScreenToComeBackFromTheBackground() {
        login("lina", "123456")
        val screen = Robolectric.buildActivity(PartyFeeAdActivity::class.java).setup()
        idleUntil { screen.get().idCard != null }
        // The 3 s delay runs out while the screen is stopped with its state saved. A fragment
        // transaction committed after the state is saved throws, so the alert has to wait for the
        // resume.
        screen.pause().stop().saveInstanceState(Bundle())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screen.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = screen.get().supportFragmentManager.findFragmentByTag("alert") as DialogFragment
        assertTrue(alert.dialog!!.isShowing)
        screen.pause().stop().destroy()
    }
}
