package com.common.ktx

import android.os.Build

/** Tells the phone maker's system, whose status bars need their own handling. */
object Rom {

    @JvmStatic
    fun isMiui(): Boolean = !systemProperty("ro.miui.ui.version.name").isNullOrEmpty()

    @JvmStatic
    fun isFlyme(): Boolean = Build.DISPLAY.orEmpty().contains("flyme", ignoreCase = true)

    private fun systemProperty(key: String): String? = try {
        // SystemProperties is not public API, so it is reached by reflection. Any failure reads as
        // an unset property.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }
}
