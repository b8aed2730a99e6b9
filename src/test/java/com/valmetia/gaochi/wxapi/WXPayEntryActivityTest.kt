package com.valmetia.gaochi.wxapi

import android.widget.FrameLayout
import com.valmetia.gaochi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {

    /** The pay callback screen stands on BaseActivity: title bar above its own layout. */
    @Test
    fun opensWithTitleAboveItsLayout() {
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        assertNotNull(activity.mTitle)
        // The one child is the activity's own layout, inflated into the content frame under the
        // title.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.fl_content_layout).childCount)
    }
}
