package com.common.ktx

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Any?.isNull(): Boolean = this == null

fun Any?.isNotNull(): Boolean = this != null

/**
 * Null counts as empty, as does a zero-length sequence.
 */
fun CharSequence?.isEmpty(): Boolean = this == null || this.length == 0

fun CharSequence?.isNotEmpty(): Boolean = !isEmpty()

/** Lower-case hex MD5 of the UTF-8 bytes. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/** Formats a time in milliseconds with the pattern, in the default time zone. */
fun dateFormat(time: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

/**
 * JvmName avoids a clash with dateFormat(Long, String), which compiles to the same JVM signature.
 */
@JvmName("formatDate")
fun Long.dateFormat(pattern: String = "yyyy-MM-dd HH:mm"): String = dateFormat(this, pattern)

/** A content Uri from the app's FileProvider on Android 7+, a file Uri before. */
fun File.getUri(context: Context): Uri =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // The authority must match a FileProvider declared as <package>.fileprovider, and the file
        // must lie under its configured paths.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", this)
    } else {
        Uri.fromFile(this)
    }
