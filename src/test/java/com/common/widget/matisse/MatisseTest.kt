/*
 * Checks that the picker builder chain ends in the system content-picking intent, and that result
 * intents are turned into file paths. A file URI gives its path directly. A content URI is copied
 * into a "matisse" folder under the activity's cache directory, so its bytes must be readable
 * through the content resolver, which the test registers first.
 */
package com.common.widget.matisse

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.common.widget.matisse.engine.impl.GlideEngine
import com.common.widget.matisse.internal.entity.CaptureStrategy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatisseTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun chainStartsTheSystemPickerAndPickedFilesComeBackAsPaths() {
        // Many options are set in this chain, but only the request code, action, MIME type and
        // multi-select flag are checked below.
        Matisse.from(activity).choose(MimeType.ofImage(), true).countable(false).maxSelectable(3).capture(true)
            .captureStrategy(CaptureStrategy(true, "com.valmetia.gaochi.fileprovider")).gridExpectedSize(120)
            .restrictOrientation(-1).imageEngine(GlideEngine()).forResult(101)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        assertEquals(true, started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val content = Uri.parse("content://media/external/images/7")
        // Gives the content URI bytes so that copying it has something to read.
        shadowOf(activity.contentResolver).registerInputStream(content, ByteArrayInputStream(byteArrayOf(9, 8, 7)))
        val result = Intent().apply {
            // The clip data holds a file URI followed by a content URI, and the paths come back in
            // that same order.
            clipData = ClipData.newRawUri("", Uri.fromFile(File("/sdcard/a.jpg"))).apply { addItem(ClipData.Item(content)) }
        }
        val paths = Matisse.obtainPathResult(result)
        assertEquals("/sdcard/a.jpg", paths[0])
        assertEquals(File(activity.cacheDir, "matisse").path, File(paths[1]).parent)
        assertArrayEquals(byteArrayOf(9, 8, 7), File(paths[1]).readBytes())
        // With no clip data, the single data URI of the intent is used.
        assertEquals(listOf("/sdcard/b.jpg"), Matisse.obtainPathResult(Intent().setData(Uri.parse("file:///sdcard/b.jpg"))))
    }
}
