package com.common.widget.bar

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

/**
 * Immersive status bar for an Activity: the window draws under the status bar, which gets the
 * chosen colour; the settings gathered by the chain take effect in init().
 */
class ImmersionBar private constructor(private var activity: Activity?) {

    /**
     * 0 (transparent) until statusBarColor is called.
     */
    private var statusBarColor = 0
    private var fitsSystemWindows = false
    private var darkFont = false
    private var keyboardEnable = false

    companion object {
        @JvmStatic
        fun with(activity: Activity) = ImmersionBar(activity)
    }

    /** The bar's colour is [color] blended towards [transformColor] by [alpha] (0 keeps [color]). */
    @JvmOverloads
    fun statusBarColor(@ColorRes color: Int, @ColorRes transformColor: Int, alpha: Float = 0f): ImmersionBar {
        // After destroy() the colour stays as it was.
        val context = activity ?: return this
        statusBarColor = ColorUtils.blendARGB(
            ContextCompat.getColor(context, color), ContextCompat.getColor(context, transformColor), alpha
        )
        return this
    }

    /** true keeps the content below the status bar, false lets it draw under the bar. */
    fun fitsSystemWindows(fits: Boolean): ImmersionBar {
        fitsSystemWindows = fits
        return this
    }

    fun statusBarDarkFont(dark: Boolean): ImmersionBar {
        darkFont = dark
        return this
    }

    /** true resizes the window when the soft keyboard shows, so inputs stay visible. */
    fun keyboardEnable(enable: Boolean): ImmersionBar {
        keyboardEnable = enable
        return this
    }

    @Suppress("DEPRECATION")
    fun init() {
        val window = activity?.window ?: return
        // The window ignores statusBarColor while the translucent flag is set, and without
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusBarColor
        // LAYOUT_FULLSCREEN lets content draw under the status bar. LAYOUT_STABLE keeps the insets
        // the same when bars show or hide.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Dark status bar icons exist from API 23 (M). Below that, darkFont is ignored.
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // This assignment replaces any system UI flags the decor view had before.
        window.decorView.systemUiVisibility = flags
        if (keyboardEnable) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Only the first child of the content frame gets the setting. requestApplyInsets makes it
        // act without waiting for another inset pass. An empty content frame is skipped.
        window.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.apply {
            fitsSystemWindows = this@ImmersionBar.fitsSystemWindows
            requestApplyInsets()
        }
    }

    /** Lets go of the Activity; later calls do nothing. */
    fun destroy() {
        activity = null
    }
}
