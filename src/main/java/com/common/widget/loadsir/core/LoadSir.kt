package com.common.widget.loadsir.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.common.widget.loadsir.callback.Callback

/**
 * Registers views (or an Activity's content) whose state pages are switched by a [LoadService].
 * The default instance knows the callbacks committed by [beginBuilder]; a Callback class it
 * doesn't know is made with its no-arg constructor.
 */
class LoadSir private constructor(private val callbacks: List<Callback>) {

    /**
     * For an Activity, call this after setContentView: the first child of the content frame is
     * wrapped. Any other type throws IllegalArgumentException.
     */
    fun <T> register(target: Any, onReloadListener: Callback.OnReloadListener?, convertor: Convertor<T>): LoadService<T> {
        val view = when (target) {
            is Activity -> target.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            is View -> target
            else -> throw IllegalArgumentException("LoadSir can't register ${target.javaClass.name}")
        }
        // Every register gives a new LoadService over this instance's callbacks.
        return LoadService(view, onReloadListener, convertor, callbacks)
    }

    class Builder internal constructor() {
        private val callbacks = ArrayList<Callback>()

        fun addCallback(callback: Callback): Builder {
            callbacks.add(callback)
            return this
        }

        /** Makes these callbacks the default instance's. */
        fun commit() {
            // The list is copied, so later addCallback calls on this builder don't reach the
            // committed instance. LoadSir instances taken earlier keep their old list.
            default = LoadSir(ArrayList(callbacks))
        }
    }

    companion object {
        /**
         * Volatile, so a commit on one thread is seen by getDefault on others.
         */
        @Volatile
        private var default = LoadSir(emptyList())

        @JvmStatic
        fun getDefault(): LoadSir = default

        @JvmStatic
        fun beginBuilder(): Builder = Builder()
    }
}
