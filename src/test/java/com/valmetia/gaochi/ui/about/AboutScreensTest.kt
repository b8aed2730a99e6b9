/*
 * Drives AboutActivity and VersionActivity after an OfficeStandIn login. About's menu rows open
 * pages in BaseWebViewActivity. The update offer depends on the installed version set through the
 * package manager shadow: 1.0.0 gets a forced update and 1.1.0 an optional one, with 1.2.0 the
 * newest. downloadFromTheDialog taps update, takes the service intent the activity started,
 * optionally edits it, runs DownloadService itself and waits for its broadcast. The forced-update
 * and no-dot-URL tests check that the package lands in DirContext's download directory, and the
 * forced case also checks that the installer is started.
 */
package com.valmetia.gaochi.ui.about

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.LandMenuLayout
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.service.DownloadService
import com.valmetia.gaochi.ui.dialog.UpdateDialog
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.OfficeStandIn.base
import com.valmetia.gaochi.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class AboutScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    @After
    fun leave() = OfficeStandIn.leave()

    @Before
    fun login() {
        token = OfficeStandIn.login().token
    }

    private fun installedVersion(name: String) {
        // Overrides the versionName of the app's own package info. The update dialog and version
        // screen differ with this value, as the tests show.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = name
    }

    /** Launches About and waits for its update dialog. */
    private fun aboutOffering(): Pair<AboutActivity, UpdateDialog> {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The dialog shows up only after the looper runs, so the test waits for the fragment
        // tagged update before casting it.
        idleUntil { about.supportFragmentManager.findFragmentByTag("update") != null }
        return about to about.supportFragmentManager.findFragmentByTag("update") as UpdateDialog
    }

    /**
     * Taps 更新, runs the download service it starts (its intent changed by [edit] first) and
     * returns that intent with the service's report.
     */
    private fun downloadFromTheDialog(about: AboutActivity, dialog: UpdateDialog, edit: (Intent) -> Unit = {}): Pair<Intent, Intent> {
        var reported: Intent? = null
        // The receiver is registered before the tap so that the service's report on
        // DownloadService.ACTION cannot be missed. onReceive keeps the latest intent.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reported = intent
            }
        }, IntentFilter(DownloadService.ACTION))
        dialog.dialog!!.findViewById<View>(R.id.btn_update).performClick()
        // The shadow only records the service start. The intent can therefore be edited here, and
        // the test then creates and runs the service with startId 1 itself.
        val start = shadowOf(about).nextStartedService.also(edit)
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        idleUntil { reported != null }
        return start to reported!!
    }

    @Test
    fun aboutShowsTheVersionListsTheStandInsItemsAndOpensThemAsPages() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("示例OA V1.2.0", about.findViewById<TextView>(R.id.tv_current_version).text)
        val root = about.findViewById<LinearLayout>(R.id.ll_root)
        // Menu items are the LandMenuLayout children with no id. This leaves out rows that carry
        // ids, such as lml_version_and_update.
        val rows = { (0 until root.childCount).map { root.getChildAt(it) }.filter { it.id == View.NO_ID && it is LandMenuLayout } }
        idleUntil { rows().isNotEmpty() }
        val titles = rows().map { it.findViewById<TextView>(R.id.tv_menu).text.toString() }
        assertEquals(listOf("公司简介", "用户协议", "隐私政策"), titles)

        // The second row must open BaseWebViewActivity with its own title and a detail link ending
        // in id=2.
        rows()[1].performClick()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(BaseWebViewActivity::class.java.name, page.component!!.className)
        assertEquals("用户协议", page.getStringExtra("h5_title"))
        assertEquals("$base/h5/about?userid=101&token=$token&id=2", page.getStringExtra("linker"))

        about.findViewById<View>(R.id.lml_version_and_update).performClick()
        assertEquals(VersionActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun anOptionalUpdateCanBeSkipped() {
        installedVersion("1.1.0")
        val (about, dialog) = aboutOffering()
        assertEquals("新增公文办理与系统消息分类。", dialog.dialog!!.findViewById<TextView>(R.id.tv_update_hint).text)
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.tv_new_version_hint).visibility)
        assertTrue(dialog.isCancelable)
        dialog.dialog!!.findViewById<View>(R.id.btn_skip).performClick()
        // After skip the dialog may already be gone, so a null dialog counts as not showing.
        assertFalse(dialog.dialog?.isShowing ?: false)
    }

    @Test
    fun aForcedUpdateCannotBeSkippedAndDownloadsThePackageForTheInstaller() {
        installedVersion("1.0.0")
        val (about, dialog) = aboutOffering()
        assertFalse(dialog.isCancelable)
        assertEquals(View.GONE, dialog.dialog!!.findViewById<View>(R.id.btn_skip).visibility)

        val (start, reported) = downloadFromTheDialog(about, dialog)
        // The service is started with action update and, in the url extra, the package URL the
        // server offers.
        assertEquals("update" to "$base/download/gaochi-1.2.0.apk", start.action to start.getStringExtra("url"))

        val apk = File(reported.getStringExtra(DownloadService.EXTRA_PATH)!!)
        // The file must sit directly in the download directory, not in a subfolder.
        assertEquals(DirContext.getDownloadDir(), apk.parentFile)
        // Opening the file as a zip and finding README.txt shows that a complete archive was
        // written.
        assertTrue(ZipFile(apk).use { it.getEntry("README.txt") != null })
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is given a content URI under the app's FileProvider authority rather than
        // a plain file path.
        assertEquals("com.valmetia.gaochi.fileprovider", install.data!!.authority)
    }

    @Test
    fun aPackageUrlWhoseLastPartHasNoDotIsStillSavedInTheDownloadDirectory() {
        installedVersion("1.0.0")
        val (about, dialog) = aboutOffering()
        // The last slash-separated part of this URL is b, which has no dot. The test only requires
        // the saved file to still be a readable zip inside the download directory.
        val (_, reported) = downloadFromTheDialog(about, dialog) { it.putExtra(DownloadService.EXTRA_URL, "$base/download/gaochi-1.2.0.apk?x=a/b") }

        val saved = reported.getStringExtra(DownloadService.EXTRA_PATH)?.let { File(it) }
        assertEquals(DirContext.getDownloadDir(), saved?.parentFile)
        assertTrue(ZipFile(saved).use { it.getEntry("README.txt") != null })
    }

    @Test
    fun theVersionHistoryListsTheReleasesAndOffersTheNewest() {
        installedVersion("1.1.0")
        val screen = Robolectric.buildActivity(VersionActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The list and the download group fill in separately, so both must be ready before reading
        // either.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 && screen.findViewById<Group>(R.id.group_download).visibility == View.VISIBLE }
        assertEquals(3, list.adapter!!.itemCount)
        // RecyclerView creates view holders only after measure and layout, so a 1080×1920 layout
        // is forced to reach position 0's view.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("V1.2.0", first.findViewById<TextView>(R.id.tv_app_version).text)
        assertEquals("2024-06-01", first.findViewById<TextView>(R.id.tv_update_time).text)
        assertEquals("当前版本V1.1.0，最新版本V1.2.0", screen.findViewById<TextView>(R.id.tv_version).text)

        screen.findViewById<View>(R.id.btn_update).performClick()
        val open = shadowOf(screen).nextStartedActivity
        // On this screen, update opens the package URL with ACTION_VIEW instead of starting
        // DownloadService.
        assertEquals(Intent.ACTION_VIEW to "$base/download/gaochi-1.2.0.apk", open.action to open.dataString)
    }
}
