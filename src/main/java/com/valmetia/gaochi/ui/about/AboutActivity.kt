/*
 * Builds the About screen: a current-version label, one menu row per entry from AboutViewModel,
 * and an update prompt from UpdateViewModel. onInitView links the version row to VersionActivity
 * and adds rows to llRoot, each opening BaseWebViewActivity with a detail bundle. onResume shows
 * the installed versionName and passes it to getVersion. When a result arrives, it shows the hint
 * and an update dialog whose button starts DownloadService. The two lifecycle methods share
 * updateViewModel.isShow, which onInitView clears and the observer sets.
 */
package com.valmetia.gaochi.ui.about

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels

import com.common.widget.LandMenuLayout
import com.common.widget.components.inject
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.viewmodel.AboutViewModel
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.service.DownloadService
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.web.BaseWebViewActivity

class AboutActivity : BaseActivity() {
    private val tvCurrentVersion: TextView by inject(R.id.tv_current_version)
    private val tvNewVersionHint: TextView by inject(R.id.tv_new_version_hint)
    private val llRoot: LinearLayout by inject(R.id.ll_root)

    /**
     * Both view models are built through ViewModelFactory and scoped to this activity, so they
     * outlive configuration changes while the views are rebound.
     */
    private val updateViewModel by viewModels<UpdateViewModel>{ViewModelFactory}
    private val aboutViewModel by viewModels<AboutViewModel>{ViewModelFactory}

    override fun onInitView() {
        super.onInitView()
        backTitle("示例OA")
        findViewById<View>(R.id.lml_version_and_update).setOnClickListener {
            startActivity(Intent(this, VersionActivity::class.java))
        }

        aboutViewModel.getAboutData().observe(this){
            // A null result or an empty list adds no rows to llRoot.
            if(it != null && it.list.isNotEmpty()){
                for (aboutMenu in it.list) {
                    // attachToRoot is false, so the row gets llRoot's layout params but is
                    // attached only by the explicit addView below; the cast throws if item_about's
                    // root is not a LandMenuLayout.
                    val menu = LayoutInflater.from(this).inflate(R.layout.item_about, llRoot, false) as LandMenuLayout
                    menu.setMenuText(aboutMenu.title)
                    menu.setOnClickListener {
                        // Each click listener captures its own aboutMenu, so every row opens the
                        // detail for its id, with its own title under "h5_title".
                        val bundle = H5PageLinkerManager.getDetailLinkerBundle("关于我们", aboutMenu.id).apply { putString("h5_title", aboutMenu.title) }
                        val intent = Intent(this, BaseWebViewActivity::class.java).apply { putExtras(bundle) }
                        startActivity(intent)
                    }
                    llRoot.addView(menu)
                }
            }
        }

        // Resets the shown flag once per view creation, so the update dialog can appear at most
        // once until isShow is reset.
        updateViewModel.isShow = false
    }

    override fun onResume() {
        super.onResume()
        // The same versionName feeds the label and the update request.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val value = "示例OA V" + packageInfo.versionName
        tvCurrentVersion.text = value

        // A new observer is registered on every resume, so repeated resumes can stack observers;
        // the needShow check keeps the dialog from reappearing once isShow is set.
        updateViewModel.getVersion(packageInfo.versionName).observe(this){
            if(it != null && updateViewModel.needShow()) {
                show(tvNewVersionHint)
                DialogFactory.update()
                    .setContent(it.version_note)
                    .isForce(it.version_type == "3")
                    .setPositiveButton("") { dialog, _ ->
                        val intent = Intent(this, DownloadService::class.java)
                        intent.action = DownloadService.ACTION_UPDATE
                        // The service gets the download URL, and the download directory's absolute
                        // path under EXTRA_NAME.
                        intent.putExtra(DownloadService.EXTRA_URL, it.version_url)
                        intent.putExtra(DownloadService.EXTRA_NAME, DirContext.getDownloadDir().absolutePath)
                        startService(intent)
                        dialog.dismiss()
                    }
                    .show(supportFragmentManager, "update")
                // isShow is set right after show, so later emissions in this view's lifetime see
                // it.
                updateViewModel.isShow = true
            }
        }

    }

    override fun getLayoutId() = R.layout.activity_about
}
