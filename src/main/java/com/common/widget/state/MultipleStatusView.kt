package com.common.widget.state

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.common.widget.R

/**
 * Shows either its content (the children added to it) or an empty view with the message
 * tv_empty_msg; a tap on the empty view calls the retry listener.
 */
class MultipleStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** STATUS_CONTENT or STATUS_EMPTY. */
    var viewStatus = STATUS_CONTENT
        private set

    var emptyView: View? = null
        private set

    private var onRetryClickListener: View.OnClickListener? = null

    companion object {
        const val STATUS_CONTENT = 0
        const val STATUS_EMPTY = 2
    }

    /** Adds the content view; a view already inside (inflated with attachToRoot) stays as it is. */
    fun setContentView(view: View) {
        // Adding itself or a view that already has a parent would throw, so such views are left
        // alone.
        if (view !== this && view.parent == null) addView(view)
    }

    fun setOnRetryClickListener(listener: View.OnClickListener) {
        onRetryClickListener = listener
        // Also reaches an empty view that already exists. A later showEmpty attaches the listener
        // to a new one.
        emptyView?.setOnClickListener(listener)
    }

    fun showEmpty() {
        // Inflated on first use, then reused.
        val empty = emptyView ?: LayoutInflater.from(context).inflate(R.layout.layout_msv_empty, this, false).also {
            it.setOnClickListener(onRetryClickListener)
            addView(it)
            emptyView = it
        }
        show(empty, STATUS_EMPTY)
    }

    fun showContent() = show(null, STATUS_CONTENT)

    private fun show(shown: View?, status: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Every child other than the empty view counts as content, so showContent shows all of
            // them.
            val isContent = child !== emptyView
            // A null shown means content.
            child.visibility = if (child === shown || (shown == null && isContent)) View.VISIBLE else View.GONE
        }
        viewStatus = status
    }
}
