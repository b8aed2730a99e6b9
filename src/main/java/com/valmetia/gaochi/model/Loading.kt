/*
 * Maps each loading state to the Callback class that displays it.
 */
package com.valmetia.gaochi.model

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.widget.state.EmptyCallback
import com.valmetia.gaochi.widget.state.EmptyMessageCallback
import com.valmetia.gaochi.widget.state.ErrorCallback
import com.valmetia.gaochi.widget.state.LoadingCallback
import com.valmetia.gaochi.widget.state.TimeoutCallback

/**
 * callback holds a Class rather than an instance, so each constant only names which state type to
 * show, and every constant's class extends Callback.
 */
enum class Loading(val callback: Class<out Callback>) {
    LOADING(LoadingCallback::class.java),
    ERROR(ErrorCallback::class.java),
    EMPTY(EmptyCallback::class.java),
    TIMEOUT(TimeoutCallback::class.java),
    EMPTY_MESSAGE(EmptyMessageCallback::class.java),
}
