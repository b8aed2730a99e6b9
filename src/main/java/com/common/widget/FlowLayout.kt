/*
 * onMeasure and onLayout make the same walk over the children that are not GONE. Each walk
 * advances x along a row and wraps to a new row, below the tallest child so far, when a child's
 * margin box would pass the content width. Measuring only records the total size, while layout
 * repeats the wrapping against the final width.
 */
package com.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/** Lays its children out left to right, starting a new row when the next one doesn't fit. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With an UNSPECIFIED width nothing wraps, so every child is placed on a single row.
        val limited = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        forEachVisible { child, lp ->
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The x > 0 check puts a child wider than the row on its own row instead of leaving an
            // empty one; with maxWidth 300, x 250 and w 80, the child wraps.
            if (limited && x > 0 && x + w > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            x += w
            rowHeight = maxOf(rowHeight, h)
            widest = maxOf(widest, x)
        }
        // The height is the finished rows plus the last row; with no visible child, each size is
        // just the padding.
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        forEachVisible { child, lp ->
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }

    private inline fun forEachVisible(action: (View, MarginLayoutParams) -> Unit) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // The cast holds because checkLayoutParams rejects other types and the generate
            // methods convert them to MarginLayoutParams.
            if (child.visibility != View.GONE) action(child, child.layoutParams as MarginLayoutParams)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
