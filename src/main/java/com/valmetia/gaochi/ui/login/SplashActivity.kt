/*
 * Shows the startup screen. It requests a set of runtime permissions, and at the same time starts
 * an ad request and a version check built from the app's own versionName. Every permission outcome
 * leads to permissionChecked, which waits for the ad data and then opens the ad screen, the main
 * screen or the login screen, finishing this activity each time.
 */
package com.valmetia.gaochi.ui.login

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.common.ktx.PermissionHelper
import com.common.ktx.md5
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.Ad
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.AdvertViewModel
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.main.MainActivity
import java.io.File

class SplashActivity : AppCompatActivity() {
    private val adViewModel by viewModels<AdvertViewModel> { ViewModelFactory }
    private val updateViewModel by viewModels<UpdateViewModel> { ViewModelFactory }
    /**
     * The helper is tied to this activity, so it needs the forwarded permission results and is
     * unsubscribed in onDestroy.
     */
    private val permissionHelper = PermissionHelper.with(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_up)

        // Granted, denied and never-ask-again all call permissionChecked, so startup goes on
        // whatever the user grants.
        permissionHelper.check(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        ).onSuccess {
            permissionChecked()
        }.onDenied {
            permissionChecked()
        }.onNeverAskAgain {
            permissionChecked()
        }.run()

        // The ad is requested before observation starts in permissionChecked, so the observer may
        // receive a value that is already loaded.
        adViewModel.requestAd()
        val packageManager = packageManager
        val packageName = packageName
        // Only versionName is read from the package info, and it is passed to the update check.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        updateViewModel.getVersion(packageInfo.versionName)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the results is what lets the helper fire its onSuccess, onDenied or
        // onNeverAskAgain callback.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun permissionChecked() {
        // 启动广告页
        adViewModel.data.observe(this, Observer<Ad> {
            Log.i("SplashActivity", "当前广告信息： $it")
            if (it != null) {
                // The cached ad file is named by the md5 of advert_source. The ad screen opens
                // only when that file already exists in the download directory, and a null
                // advert_source throws here.
                val file = File(DirContext.getDownloadDir(), it.advert_source!!.md5())
                if (file.exists()) {
                    startActivity(Intent(this, AdActivity::class.java))
                    finish()
                    return@Observer
                }
            }
            // With no ad, or no downloaded file, the login state picks the next screen.
            if (UserLiveData.isLogin()) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            // Finishing keeps the splash screen out of the back stack.
            finish()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionHelper.unsubscribe()
    }
}
