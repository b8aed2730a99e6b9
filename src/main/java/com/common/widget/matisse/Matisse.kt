package com.common.widget.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Picks images with the system picker: from(host).choose(...)...forResult(code) starts it for a
 * result, and obtainPathResult(data) gives the picked files' paths in onActivityResult.
 */
class Matisse private constructor(internal val activity: Activity?, internal val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean = true) = SelectionCreator(this, mimeTypes)

    internal fun startForResult(intent: Intent, requestCode: Int) {
        // A fragment host gets the result in its own onActivityResult.
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    /**
     * Process-wide state: the last from() and the last forResult win, whichever screen made them.
     */
    companion object {
        /** Kept to copy picked content into the cache; set by from(). */
        private var appContext: Context? = null
        /** The most files obtainPathResult hands back; set by forResult. */
        internal var maxSelectable = 1

        @JvmStatic
        fun from(activity: Activity): Matisse {
            appContext = activity.applicationContext
            return Matisse(activity, null)
        }

        @JvmStatic
        fun from(fragment: Fragment): Matisse {
            appContext = fragment.requireContext().applicationContext
            return Matisse(null, fragment)
        }

        /**
         * The paths of the picked files, in order. file: Uris give their path; content Uris are
         * copied into the cache dir (cache/matisse) and give the copy's path.
         */
        @JvmStatic
        fun obtainPathResult(data: Intent): List<String> {
            val uris = ArrayList<Uri>()
            val clip = data.clipData
            // Several picks arrive as clipData, a single pick as data. Items without a Uri are
            // skipped.
            if (clip != null) for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            else data.data?.let { uris.add(it) }
            // At most maxSelectable paths: 5 picked with a limit of 3 give the first 3. Failed
            // copies are dropped, so the list can be shorter still.
            return uris.take(maxSelectable).mapNotNull { uri ->
                if (uri.scheme == null || uri.scheme == "file") uri.path else appContext?.let { copyToCache(it, uri) }
            }
        }

        private fun copyToCache(context: Context, uri: Uri): String? = try {
            val dir = File(context.cacheDir, "matisse").apply { mkdirs() }
            // The millisecond prefix keeps copies made at different times apart when display names
            // match.
            val file = File(dir, "${System.currentTimeMillis()}_${displayName(context, uri)}")
            // A null stream throws here and, like any failure, yields null.
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            null
        }

        /**
         * Falls back to the Uri's last segment, then to "image".
         */
        private fun displayName(context: Context, uri: Uri): String =
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "image"
    }
}
