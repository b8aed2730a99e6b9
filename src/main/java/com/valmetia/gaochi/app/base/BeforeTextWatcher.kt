/*
 * Single-method callback matching TextWatcher.beforeTextChanged, implementable on its own.
 */
package com.valmetia.gaochi.app.base

interface BeforeTextWatcher {
    fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
}
