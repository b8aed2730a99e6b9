package com.valmetia.gaochi.ui.web

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.common.ktx.md5
import com.tencent.smtt.sdk.TbsReaderView
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.OfficeStandIn.base
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.widget.jsbridge.WebViewJavascriptBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    private lateinit var token: String

    @After
    fun leave() = OfficeStandIn.leave()

    @Before
    fun login() {
        token = OfficeStandIn.login().token
    }

    @Test
    fun aPageLoadsTheStandInsLinkWithUserAndTokenUnderItsTitle() {
        val activity = Robolectric.buildActivity(BaseWebViewActivity::class.java,
            Intent().putExtras(H5PageLinkerManager.getLinkerBundle(H5PageLinkerManager.JOURNAL))).setup().get()
        val url = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("$base/h5/journal?userid=101&token=$token", url)
        assertEquals("工作日志", activity.mTitle!!.title)
        assertTrue(URL(url).readText().contains("<h1>工作日志</h1>"))
    }

    @Test
    fun imageAndDocumentLinksOpenInTheirViewersOtherLinksStayInThePage() {
        val activity = Robolectric.buildActivity(BaseWebViewActivity::class.java,
            Intent().putExtras(bundleOf("h5_title" to "规章制度", "linker" to "$base/h5/system"))).setup().get()
        val view = activity.findViewById<WebView>(R.id.web_view)
        val web = shadowOf(view)
        val client = web.webViewClient

        assertTrue(client.shouldOverrideUrlLoading(view, "$base/static/office-icon.png"))
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ProcessImageActivity::class.java.name, image.component!!.className)
        assertEquals("$base/static/office-icon.png", image.getStringExtra("linker"))

        // the page may also hand a link over through the bridge
        (web.getJavascriptInterface("WebViewJavascriptBridge") as WebViewJavascriptBridge)
            .send("$base/uploads/rules/attendance-rules.txt?v=2")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val file = shadowOf(activity).nextStartedActivity
        assertEquals(FileReaderActivity::class.java.name, file.component!!.className)
        assertEquals("$base/uploads/rules/attendance-rules.txt?v=2", file.getStringExtra("preview_url"))
        assertEquals("attendance-rules.txt", file.getStringExtra("h5_title"))

        assertFalse(client.shouldOverrideUrlLoading(view, "$base/h5/journal"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theFileReaderDownloadsADocumentShowsItAndSharesIt() {
        // as the rules message opens it: the message title, not a file name
        val url = "$base/uploads/rules/attendance-rules.txt"
        val activity = Robolectric.buildActivity(FileReaderActivity::class.java,
            Intent().putExtras(bundleOf("preview_url" to url, "h5_title" to "考勤管理办法"))).setup().get()
        val reader = activity.findViewById<android.view.ViewGroup>(R.id.fl_reader_container).getChildAt(0) as TbsReaderView
        val text = { (reader.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as TextView }
        idleUntil { text().text.isNotEmpty() }
        assertTrue(text().text.startsWith("考勤管理办法\n1. 工作时间 09:00-18:00。"))
        assertTrue(File(DirContext.getDownloadDir(), "考勤管理办法.txt").isFile)

        activity.findViewById<View>(R.id.fl_right).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.valmetia.gaochi.fileprovider", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun theFileReaderShowsAnImageItselfAndRefusesArchives() {
        val url = "$base/static/office-icon.png"
        val activity = Robolectric.buildActivity(FileReaderActivity::class.java,
            Intent().putExtras(bundleOf("preview_url" to url, "h5_title" to "图片"))).setup().get()
        val saved = File(DirContext.getDownloadDir(), "${url.md5()}.png")
        idleUntil { activity.findViewById<ImageView>(R.id.iv_image).visibility == View.VISIBLE }
        assertTrue(saved.length() > 0)
        activity.findViewById<View>(R.id.fl_right).performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mm", share.component!!.packageName)

        val zip = "$base/uploads/files/docs.zip"
        val refused = Robolectric.buildActivity(FileReaderActivity::class.java,
            Intent().putExtras(bundleOf("preview_url" to zip, "h5_title" to "docs.zip"))).setup().get()
        assertEquals("不支持压缩文件,请在电脑中打开", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.loading.isShowing)
    }

    @Test
    fun theImageViewerShowsTheDownloadedFile() {
        val url = "$base/static/office-icon.png"
        val activity = Robolectric.buildActivity(ProcessImageActivity::class.java,
            Intent().putExtra("linker", url)).setup().get()
        val saved = File(DirContext.getDownloadDir(), "${url.md5()}.png")
        // Glide keeps its request on the view: what it loads is the downloaded file, not the link
        val request = { activity.findViewById<ImageView>(R.id.pv_image).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) }
        idleUntil { request() != null }
        val model = request()!!.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request())
        assertEquals(saved.absolutePath, model)
        assertTrue(saved.length() > 0)
    }
}
