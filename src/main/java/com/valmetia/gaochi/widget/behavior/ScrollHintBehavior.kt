/*
 * Keeps its child placed directly under the top bar with id ll_departments_top. It follows the bar
 * as it is translated and never lets the child rise above the parent's top.
 */
package com.valmetia.gaochi.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.valmetia.gaochi.R

class ScrollHintBehavior : CoordinatorLayout.Behavior<View> {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Only the top bar is a dependency.
        return isDependsOn(dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // This is the bar's visible bottom edge. With height 120 and translationY -50, y is 70;
        // with translationY -150, y is -30 and is clamped to 0.
        val y = dependency.height + dependency.translationY
        child.y = if (y < 0) {
            0f
        } else {
            y
        }
        // Returning true reports that the child's position changed.
        return true
    }

    private fun isDependsOn(dependency: View): Boolean {
        return dependency.id == R.id.ll_departments_top
    }
}
