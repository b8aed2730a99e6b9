/*
 * A ViewPager whose touch interception catches IllegalArgumentException from the base class and
 * reports the event as not intercepted, so the pager keeps working instead of crashing.
 */
package com.common.widget.preview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

internal class HackyViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: IllegalArgumentException) {
            // ViewPager may throw on bad pointer data; treat as not intercepted
            false
        }
    }
}
