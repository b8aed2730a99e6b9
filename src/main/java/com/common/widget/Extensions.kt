package com.common.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.InputStream

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isShow(): Boolean = visibility == View.VISIBLE

fun View.isHide(): Boolean = visibility == View.GONE

fun show(vararg views: View) = views.forEach { it.show() }

fun hide(vararg views: View) = views.forEach { it.hide() }

/**
 * Not rounded. For example, 8dp at density 2.5 gives 20px.
 */
fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

fun View.dp2px(dp: Float): Float = dp2px(context, dp)

/**
 * Saves the image at url (http/https, a file:// Uri or a local path) into file on an IO thread;
 * true once the file is written, false on any failure (and no partial file is left).
 */
fun saveImage(context: Context, url: String, file: File): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
    try {
        // If the folders can't be made, the write fails and the result is false.
        file.parentFile?.mkdirs()
        // use closes both streams, including on failure.
        openImage(context, url).use { input -> file.outputStream().use { input.copyTo(it) } }
        true
    } catch (e: Exception) {
        // Removes a partly written file.
        file.delete()
        false
    }
}

private fun openImage(context: Context, url: String): InputStream = when {
    // Matches both http and https by prefix.
    url.startsWith("http") -> {
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            // Closed here, because the body is not handed on.
            response.close()
            throw java.io.IOException("HTTP ${response.code()}")
        }
        // Closing the returned stream also closes the response body.
        response.body()!!.byteStream()
    }
    // openInputStream may return null, and the !! turns that into an exception that saveImage
    // catches.
    url.startsWith("file:") || url.startsWith("content:") -> context.contentResolver.openInputStream(Uri.parse(url))!!
    else -> File(url).inputStream()
}

/** Asks the media scanner to add file to the gallery. */
fun add2Gallery(context: Context, file: File) {
    // Uses a file Uri, which the scanner broadcast expects.
    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
}
