/*
 * Declares a one-method callback mirroring the parameters of TextWatcher.onTextChanged.
 */
package com.valmetia.gaochi.app.base

interface OnTextWatcher {

    fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)

}
