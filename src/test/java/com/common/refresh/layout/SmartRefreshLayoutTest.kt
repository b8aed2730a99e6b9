/*
 * Drives a pull-to-refresh layout with synthetic touch drags and checks which of its refresh and
 * load-more listeners fire. Each test gets a fresh layout holding a header, a content view and a
 * footer, and both listeners append to a shared log. Pulls go through the layout's own touch
 * dispatch, so every state change follows the path a real finger would take.
 */
package com.common.refresh.layout

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.common.refresh.layout.constants.RefreshState
import com.common.refresh.layout.footer.ClassicsFooter
import com.common.refresh.layout.header.MaterialHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmartRefreshLayoutTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Children are added in the order header, content, footer, so the footer ends up at index 2.
     */
    private val layout = SmartRefreshLayout(context).apply {
        addView(MaterialHeader(context))
        addView(View(context))
        addView(ClassicsFooter(context))
    }
    private val footer = layout.getChildAt(2) as ClassicsFooter
    private val log = ArrayList<String>()

    init {
        // Each callback records its kind together with the layout state at the time it fires, so
        // the final log shows both the order and the state of every call.
        layout.setOnRefreshListener { log += "refresh:" + it.state }
        layout.setOnLoadMoreListener { log += "load:" + it.state }
    }

    /** A finger drag over the layout, by dy pixels. */
    private fun pull(dy: Float) {
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 400f, 0))
        // Ten moves spread the drag evenly. For dy = -400, each step moves 40 px, and the drag
        // ends at y = 0 after starting at y = 400. A negative dy drags upward, which is what
        // load-more needs.
        for (i in 1..10) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50f, 400f + dy * i / 10, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50f, 400f + dy, 0))
    }

    @Test
    fun pullsRefreshAndLoadUntilThereIsNoMoreData() {
        pull(-30f) // too short: nothing
        pull(-400f)
        assertEquals(RefreshState.Loading, layout.state)
        // The final log has only one load before the refresh, so a pull during loading adds
        // nothing.
        pull(-400f) // already loading
        layout.finishLoadMoreWithNoMoreData()
        assertEquals(ClassicsFooter.TEXT_NO_MORE, footer.text.toString())
        pull(-400f) // no more data: no load
        pull(400f)
        assertEquals(RefreshState.Refreshing, layout.state)
        // autoRefresh returns false while a refresh is already running.
        assertFalse(layout.autoRefresh())
        layout.finishRefresh()
        assertEquals(RefreshState.None, layout.state)
        pull(-400f) // a refresh makes loading possible again
        // Neither the short pull nor the two pulls made while loading or after no-more-data leave
        // an entry.
        assertEquals(listOf("load:Loading", "refresh:Refreshing", "load:Loading"), log)
    }

    @Test
    fun disabledRefreshAndLoadIgnorePullsAndAutoRefresh() {
        // setEnableLoadMore returns the layout, which lets the calls chain.
        layout.setEnableLoadMore(false).setEnableRefresh(false)
        pull(400f)
        pull(-400f)
        assertFalse(layout.autoRefresh())
        layout.setEnableRefresh(true)
        // After refresh is re-enabled, autoRefresh fires the listener. The earlier pulls logged
        // nothing.
        layout.autoRefresh()
        assertEquals(listOf("refresh:Refreshing"), log)
    }
}
