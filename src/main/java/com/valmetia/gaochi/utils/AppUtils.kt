/*
 * Launches the system package installer for an APK file, and does nothing when the file does not
 * exist. On Android N and later the file is exposed through the given FileProvider authority with
 * a read grant. Earlier versions pass a plain file URI.
 */
package com.valmetia.gaochi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

object AppUtils {
    fun install(context: Context, apk: File, provider: String) {
        if (apk.exists()) {
            val intention = Intent(Intent.ACTION_VIEW)
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intention.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    FileProvider.getUriForFile(context, provider, apk)
                } else {
                    Uri.fromFile(apk)
                }
            intention.run {
                // keep the read-permission grant added above
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setDataAndType(uri, "application/vnd.android.package-archive")
            }
            // The FLAG_ACTIVITY_NEW_TASK set above lets this start from a non-activity Context,
            // such as an application context.
            context.startActivity(intention)
        }
    }
}
