/*
 * Combines up to three single-method watchers into one TextWatcher. Each callback is forwarded
 * unchanged to its matching watcher and is dropped when that watcher is null.
 */
package com.valmetia.gaochi.app.base

import android.text.Editable
import android.text.TextWatcher

class DefaultTextWatcher(private val before: BeforeTextWatcher? = null,
                         private val on: OnTextWatcher? = null,
                         private val after: AfterTextWatcher? = null) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        after?.afterTextChanged(s)
    }

    /**
     * Here `after` means the Int parameter, which shadows the after watcher property.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        before?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        on?.onTextChanged(s, start, before, count)
    }
}
