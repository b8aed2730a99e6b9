package com.common.widget.loadsir.callback

import android.view.View

/** One state of a page (loading, empty, error...): the layout shown over the registered target. */
abstract class Callback {

    /** The layout resource of this state. */
    abstract fun onCreateView(): Int

    /** Called when the user taps a state's view, to load the page again. */
    fun interface OnReloadListener {
        /**
         * v is the state layout that was tapped.
         */
        fun onReload(v: View)
    }
}
