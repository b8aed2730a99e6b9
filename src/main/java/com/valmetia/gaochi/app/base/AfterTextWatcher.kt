/*
 * Single-method callback matching TextWatcher.afterTextChanged, implementable on its own.
 */
package com.valmetia.gaochi.app.base

import android.text.Editable

interface AfterTextWatcher {
    fun afterTextChanged(s: Editable?)
}
