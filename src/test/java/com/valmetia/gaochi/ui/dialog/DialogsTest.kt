/*
 * Shows dialogs built by DialogFactory, plus a NewScheduleDialog, in a bare AppCompatActivity and
 * taps into their views. shown() adds each dialog under the tag "dialog" and idles the main looper
 * so its views exist before they are read. The agreement test points the gaochi.server system
 * property at base. The @After method clears it so later tests don't inherit it.
 */
package com.valmetia.gaochi.ui.dialog

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmetia.gaochi.R
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.OfficeStandIn.base
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host activity.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @After
    fun forgetTheServer() {
        System.clearProperty("gaochi.server")
    }

    private fun <T : androidx.fragment.app.DialogFragment> shown(dialog: T): T {
        dialog.show(host.supportFragmentManager, "dialog")
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun theAgreementLinksOpenTheServersPages() {
        System.setProperty("gaochi.server", base)
        val dialog = shown(DialogFactory.protocol())
        val text = dialog.dialog!!.findViewById<TextView>(R.id.tv_msg_content)
        // The link at index 1 is expected to open BaseWebViewActivity with the privacy policy
        // title and its URL under base.
        val links = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links[1].onClick(text)
        val page = shadowOf(host).nextStartedActivity
        assertEquals(BaseWebViewActivity::class.java.name, page.component!!.className)
        assertEquals("隐私权政策" to "$base/h5/#/about?id=3", page.getStringExtra("h5_title") to page.getStringExtra("linker"))
    }

    @Test
    fun choiceDialogsReportTheTappedItem() {
        var chosen = -1
        val single = shown(DialogFactory.newSingleChoiceDialog().setItems(listOf("拍照", "相册", "文件")).setItemSelectedListener { chosen = it })
        val rows = single.dialog!!.findViewById<LinearLayout>(R.id.ll_choice_item)
        assertEquals(5, rows.childCount) // three items and the lines between them
        // Child 4 is the third item, after two items and two separator lines, so the listener
        // receives 2 and the dialog dismisses itself.
        rows.getChildAt(4).performClick()
        assertEquals(2, chosen)
        assertFalse(single.dialog?.isShowing ?: false)

        // The dialog is given an empty arguments Bundle before showing; tapping the new-meeting
        // row reports 1.
        val schedule = shown(NewScheduleDialog().apply { arguments = android.os.Bundle() }.setOnItemSelectedListener { chosen = it })
        schedule.dialog!!.findViewById<View>(R.id.ll_new_meeting).performClick()
        assertEquals(1, chosen)
    }
}
