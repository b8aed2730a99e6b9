/*
 * Hides an activity's soft keyboard by handing the activity to KeyboardUtils.
 */
package com.valmetia.gaochi.utils

import android.app.Activity
import com.common.widget.utils.KeyboardUtils

object SoftKeyboardUtil {

    /**
     * 隐藏软键盘
     */
    fun hideSoftKeyboard(activity: Activity) = KeyboardUtils.hideKeyboard(activity)
}
