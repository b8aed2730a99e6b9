/*
 * Opens the picture preview screen on two local paths, one present and one missing, and tests its
 * download button. A present file is copied and announced by a media-scan broadcast, and a missing
 * one gives a failure toast. Once the missing file exists, a new click saves it. Saving reports
 * only through toasts, so a helper clicks and then polls the main looper for the toast text, and
 * the saved path is taken from the text after its fixed prefix.
 */
package com.common.widget.preview

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.common.widget.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Clicks, then runs the main looper until a toast shows (the save runs on an IO thread). */
    private fun clickAndAwaitToast(view: View): String {
        // Clears earlier toasts so that an old message is not taken for the new one.
        ShadowToast.reset()
        view.performClick()
        // Up to 500 rounds with a 10 ms sleep give the background save about five seconds. Each
        // round idles the main looper so that a toast posted from the worker gets shown.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        // On timeout, the error lists the public pictures directory and its contents, showing what
        // the save left there.
        throw AssertionError("no toast " + java.util.Arrays.toString(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).list()) + " " + android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES))
    }

    @Test
    fun downloadSavesTheShownPictureOnceAndAddsItToTheGallery() {
        val picture = File(app.cacheDir, "picture.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Under Robolectric, starting the activity only records the intent, so the intent is read
        // back and used to build the activity.
        PreviewActivity.start(app, arrayListOf(picture.path, File(app.cacheDir, "missing.jpg").path))
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        val download = activity.findViewById<View>(R.id.btn_download)
        // The button is hidden for these local paths, yet a click still triggers a save.
        assertEquals(View.GONE, download.visibility) // only web pictures offer the button

        val saved = clickAndAwaitToast(download).substringAfter("图片保存至：")
        assertArrayEquals(picture.readBytes(), File(saved).readBytes())
        // The last broadcast must be a media scan of exactly the saved file.
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(File(saved)), scan.data)
        // A second click on a picture that was already saved shows its toast at once, so no wait
        // is needed.
        download.performClick()
        assertEquals("图片已下载", ShadowToast.getTextOfLatestToast())

        // Moves to the page of the missing file.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        assertEquals("图片下载失败, 请重试!", clickAndAwaitToast(download))
        // a failed picture is tried again once it is there
        File(app.cacheDir, "missing.jpg").writeBytes(byteArrayOf(5, 6, 7))
        val again = clickAndAwaitToast(download)
        assertTrue(again, again.startsWith("图片保存至："))
        assertArrayEquals(byteArrayOf(5, 6, 7), File(again.substringAfter("图片保存至：")).readBytes())
    }
}
