/*
 * Shrinks an activity's content view to the visible window area so that the soft keyboard does not
 * cover it. The first child of the content frame gets a global layout listener, and only a change
 * in visible height updates that child's layout height.
 */
package com.valmetia.gaochi.ui.login

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class AndroidBug5497Workaround private constructor(activity: Activity) {
    private var usableHeightPrevious = 0
    private val mChildOfContent: View
    private val frameLayoutParams: FrameLayout.LayoutParams
    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = mChildOfContent.rootView.height
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            // Counts as keyboard shown when more than a quarter of the root height is hidden. Root
            // 2000 with 1200 visible gives 800 > 500, so the height becomes 1200; 1900 visible
            // gives 100, so the height returns to 2000.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard
            }
            mChildOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        return r.bottom - r.top
    }

    init {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        mChildOfContent = content.getChildAt(0)
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
        // The cast requires the child to sit directly in the FrameLayout content view.
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }

    companion object {
        fun assistActivity(activity: Activity) {
            // The listener holds the instance, so the caller keeps no reference.
            AndroidBug5497Workaround(activity)
        }
    }
}
