package com.common.widget.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** Shows and hides the soft keyboard. */
object KeyboardUtils {

    /** Focuses editText and brings up the keyboard for it. */
    @JvmStatic
    fun popInputMethod(editText: EditText) {
        // requestFocus fails in touch mode on a view not focusable in touch mode, and the keyboard
        // shows only for the focused view.
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Hides the keyboard of the activity's focused view, if any. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // With nothing focused, the decor view's window token still closes the window's keyboard.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
