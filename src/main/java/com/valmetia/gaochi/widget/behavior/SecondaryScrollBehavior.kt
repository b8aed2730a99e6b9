/*
 * Positions its child directly under any AppBarLayout in the same CoordinatorLayout. It tracks the
 * bar's translation and clamps the child at the top edge.
 */
package com.valmetia.gaochi.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

class SecondaryScrollBehavior : CoordinatorLayout.Behavior<View> {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return isDependenceOn(dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // For example, an app bar 200 tall translated by -80 puts the child at 120; translated by
        // -250 it gives -50, which is clamped to 0.
        val y = dependency.height + dependency.translationY
        child.y = if (y < 0) {
            0f
        } else {
            y
        }
        // Returning true tells CoordinatorLayout that the child's position changed.
        return true
    }

    private fun isDependenceOn(dependency: View): Boolean {
        return dependency is AppBarLayout
    }
}
