/*
 * A CoordinatorLayout behavior that makes the view with id ll_departments_top a dependency of its
 * child, yet never moves the child when that view changes.
 */
package com.valmetia.gaochi.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.valmetia.gaochi.R

class HidedLayoutBehavior : CoordinatorLayout.Behavior<View> {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return if (dependency.id == R.id.ll_departments_top) {
            true
        } else {
            false
        }
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // The base Behavior returns false, reporting that the child was not changed.
        return super.onDependentViewChanged(parent, child, dependency)
    }
}
