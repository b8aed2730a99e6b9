package com.common.widget.loadsir.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.callback.SuccessCallback

/**
 * Puts the target into a frame that takes its place in the parent, and shows in that frame either
 * the target (SuccessCallback) or the layout of another Callback. A tap on a state's layout calls
 * the reload listener.
 */
class LoadService<T> internal constructor(
    private val target: View,
    private val onReloadListener: Callback.OnReloadListener?,
    private val convertor: Convertor<T>,
    private val callbacks: List<Callback>
) {
    /** The frame that holds the target and the state layouts. */
    val loadLayout = FrameLayout(target.context)
    /**
     * Each state layout is inflated once per Callback class and then only shown or hidden.
     */
    private val stateViews = HashMap<Class<out Callback>, View>()

    /**
     * Starts as success, because the target is visible when the frame is built.
     */
    var currentCallback: Class<out Callback> = SuccessCallback::class.java
        private set

    init {
        (target.parent as ViewGroup?)?.let { parent ->
            val index = parent.indexOfChild(target)
            // The target must leave its parent before it can join the frame, since a view has one
            // parent. The frame takes its index and layout params, so the parent's layout is
            // unchanged. Without a parent, the caller must place loadLayout.
            parent.removeViewAt(index)
            parent.addView(loadLayout, index, target.layoutParams)
        }
        // The target fills the whole frame.
        loadLayout.addView(target, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun showSuccess() = showCallback(SuccessCallback::class.java)

    /** Shows the Callback the convertor maps state to; takes an optional type argument. */
    fun <S : T> showWithConvertor(state: S) = showCallback(convertor.map(state))

    fun showCallback(callback: Class<out Callback>) {
        val shown = if (callback == SuccessCallback::class.java) target else stateViews.getOrPut(callback) {
            // The registered instance is preferred. An unregistered class is made with its no-arg
            // constructor.
            val layout = (callbacks.firstOrNull { it.javaClass == callback } ?: callback.newInstance()).onCreateView()
            LayoutInflater.from(loadLayout.context).inflate(layout, loadLayout, false).also { view ->
                view.setOnClickListener { onReloadListener?.onReload(it) }
                loadLayout.addView(view)
            }
        }
        // Every other child, the target included, becomes GONE, so only one state shows at a time.
        for (i in 0 until loadLayout.childCount) {
            val child = loadLayout.getChildAt(i)
            child.visibility = if (child === shown) View.VISIBLE else View.GONE
        }
        currentCallback = callback
    }
}
