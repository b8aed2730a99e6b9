/*
 * Shows a splash screen with an optional advertisement, then opens the main screen for a logged-in
 * user or the login screen otherwise. A placeholder fragment is added first. When the ad view
 * model publishes an ad whose file is already in the download directory, named by the md5 of its
 * source, a video or image fragment replaces the placeholder and a per-second countdown starts.
 * Without a usable ad, the skip control is hidden and a fixed delay leads to the same jump. Skip,
 * the end of the countdown and that delay all end in jump(), and onDestroy cancels both timers.
 */
package com.valmetia.gaochi.ui.login

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.common.ktx.md5
import com.common.widget.show
import com.common.widget.hide
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.AdvertViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.login.splash.CommonSplashFragment
import com.valmetia.gaochi.ui.login.splash.ImageSplashFragment
import com.valmetia.gaochi.ui.login.splash.VideoSplashFragment
import com.valmetia.gaochi.ui.main.MainActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import java.io.File

class AdActivity : BaseActivity() {
    private val adViewModel: AdvertViewModel by viewModels { ViewModelFactory }
    private val tvCountDown: TextView by inject(R.id.tv_seconds)
    private val clSkip: View by inject(R.id.cl_skip)
    /**
     * Seconds shown on the countdown; replaced by the ad's advert_time before counting starts.
     */
    private var leftTime: Int = 10

    /**
     * Kept as a field so that the same Runnable instance can be removed in onDestroy.
     */
    private val delayedJump = Runnable { jump() }

    private fun setLeftTime(time: Int) {
        leftTime = time
        tvCountDown.text = "${leftTime}s"
    }

    /**
     * Each message lowers the count by one and re-sends itself after 1000 ms while time remains.
     * For example, advert_time 5 shows 5s, then 4s down to 1s, and on reaching 0s calls jump()
     * instead, about five seconds after the ad appears.
     */
    private val handler: Handler by lazy {
        Handler { msg ->
            setLeftTime(leftTime - 1)
            if (leftTime > 0) {
                handler.sendEmptyMessageDelayed(0, 1000)
            } else {
                jump()
            }
            true
        }
    }

    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun onInitView() {
        super.onInitView()
        // Uses a transparent status bar without fitting system windows, so the splash draws behind
        // the status bar.
        immersionBar!!.fitsSystemWindows(false)
            .statusBarColor(R.color.transparent, R.color.transparent, 1F)
            .init()
        initView()
        clSkip.setOnClickListener {
            jump()
        }
    }

    private fun initView() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, CommonSplashFragment())
            .commit()
        adViewModel.data.observe(this, Observer {
            Log.i("SplashActivity", "当前广告信息： $it")
            // The ad is used only when its file was already downloaded; otherwise the else branch
            // falls back to the timed jump.
            if (it != null && File(DirContext.getDownloadDir(), it.advert_source!!.md5()).exists()) {
                clSkip.show()
                setLeftTime(it.advert_time.toInt())
                handler.sendEmptyMessageDelayed(0, 1000)
                // isVideo picks the fragment; either one gets the source under the "ad_url" key.
                val fragment: BaseFragment = if (it.isVideo) {
                    VideoSplashFragment()
                } else {
                    ImageSplashFragment()
                }

                fragment.arguments = bundleOf("ad_url" to it.advert_source)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_content, fragment)
                    .commit()
                // A tap on the ad is handled only when it has a target URL. The tap opens the next
                // screen and then the web page on top of it, so leaving the page lands on main or
                // login.
                if (!it.advert_url.isNullOrEmpty()) {
                    findViewById<View>(R.id.fl_content).setOnClickListener { _ ->
                        if (UserLiveData.isLogin()) {
                            startActivity(Intent(this, MainActivity::class.java))
                        } else {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                        val bun = bundleOf(
                            "h5_title" to it.advert_name,
                            "linker" to it.advert_url
                        )
                        val intent = Intent(this, BaseWebViewActivity::class.java)
                        intent.putExtras(bun)
                        startActivity(intent)
                        finish()
                    }
                }
            } else {
                clSkip.hide()
                // This delay is posted on the application handler and removed in onDestroy, so
                // jump() runs after three seconds unless the screen is gone first.
                GaoChiApplication.handle.postDelayed(delayedJump, 3000)
            }
        })
    }

    /**
     * The destination depends on login state at call time; finish() keeps back navigation from
     * returning to the splash.
     */
    private fun jump() {
        if (UserLiveData.isLogin()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing both the countdown message and the delayed Runnable keeps either from calling
        // jump() after the activity is gone.
        handler.removeMessages(0)
        GaoChiApplication.handle.removeCallbacks(delayedJump)
    }
}
