package com.common.widget.loadsir.callback

/** The loaded state: the registered target itself shows, no layout of its own. */
class SuccessCallback : Callback() {
    /**
     * Never inflated: LoadService shows the target for this class.
     */
    override fun onCreateView(): Int = 0
}
