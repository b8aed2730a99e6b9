/*
 * Checks two ways of swapping a content view for placeholder state layouts. One is a load service
 * that wraps its target in a new frame; the other is a status view that shows content, empty and
 * other layouts inside itself. Each switch is checked by the visibility of the views involved.
 * Clicking the shown state view must call the reload or retry callback.
 */
package com.common.widget.loadsir

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.common.widget.R
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.callback.SuccessCallback
import com.common.widget.loadsir.core.Convertor
import com.common.widget.loadsir.core.LoadSir
import com.common.widget.state.MultipleStatusView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StateViewsTest {

    /**
     * State whose view comes from the empty-state layout resource. The convertor returns it for
     * false.
     */
    class EmptyStateCallback : Callback() {
        override fun onCreateView() = R.layout.layout_msv_empty
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun loadServiceSwitchesBetweenTargetAndStateLayoutsAndReloads() {
        val parent = FrameLayout(context)
        val target = View(context)
        parent.addView(target)
        val reloads = ArrayList<View>()
        // Registering puts a frame in the target's place in its parent, with the target inside
        // that frame, as the next two lines check.
        val service = LoadSir.getDefault().register(target, Callback.OnReloadListener { reloads += it },
            object : Convertor<Boolean> {
                // Maps true to the success state, which shows the target itself, and false to the
                // empty state.
                override fun map(t: Boolean) = if (t) SuccessCallback::class.java else EmptyStateCallback::class.java
            })
        val frame = parent.getChildAt(0) as FrameLayout
        assertSame(frame, target.parent)

        service.showWithConvertor(false)
        assertEquals(EmptyStateCallback::class.java, service.currentCallback)
        assertEquals(View.GONE, target.visibility)
        // The state layout is added after the target, so it is the frame's second child.
        val stateView = frame.getChildAt(1)
        assertEquals(View.VISIBLE, stateView.visibility)
        // The reload listener receives the clicked state view itself.
        stateView.performClick()
        assertEquals(listOf(stateView), reloads)

        // Showing success hides the state view instead of removing it, so the same reference can
        // still be checked for GONE.
        service.showWithConvertor<Boolean>(true)
        assertEquals(SuccessCallback::class.java, service.currentCallback)
        assertEquals(View.VISIBLE, target.visibility)
        assertEquals(View.GONE, stateView.visibility)
    }

    @Test
    fun multipleStatusViewHidesContentInflatedIntoItWhileEmpty() {
        val inflater = LayoutInflater.from(context)
        val statusView = MultipleStatusView(context)
        // As the base screens do: the content is inflated into the view, which inflate returns.
        statusView.setContentView(inflater.inflate(R.layout.dialog_loading, statusView, true))
        // inflate attached the content to the status view, so the content is its first child.
        val content = statusView.getChildAt(0)
        var retries = 0
        statusView.setOnRetryClickListener { retries++ }

        statusView.showEmpty()
        assertEquals(View.GONE, content.visibility)
        // The assertions show the status values this view uses: 2 for empty and 0 for content.
        assertEquals(2, statusView.viewStatus)
        assertNotNull(statusView.emptyView!!.findViewById<TextView>(R.id.tv_empty_msg))
        // A click on the empty view runs the retry listener exactly once.
        statusView.emptyView!!.performClick()
        assertEquals(1, retries)

        statusView.showContent()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, statusView.emptyView!!.visibility)
        assertEquals(0, statusView.viewStatus)
    }
}
