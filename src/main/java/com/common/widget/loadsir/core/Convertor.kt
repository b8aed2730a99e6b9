package com.common.widget.loadsir.core

import com.common.widget.loadsir.callback.Callback

/** Maps a caller's own state value to the Callback class that shows it. */
interface Convertor<T> {
    /**
     * Returning SuccessCallback shows the target itself rather than a layout.
     */
    fun map(t: T): Class<out Callback>
}
