/*
 * Plays a cached advert video full screen. It finds the file in the download directory under the
 * md5 of the advert's source.
 */
package com.valmetia.gaochi.ui.login.splash

import android.net.Uri
import com.common.ktx.md5
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.widget.FullScreenVideoView
import java.io.File

/**
 * 视频启动页: plays the cached advert file of `ad_url` full screen.
 */
class VideoSplashFragment : BaseFragment() {
    private val vvSplash: FullScreenVideoView by inject(R.id.vv_splash)

    override fun getLayoutId() = R.layout.fragment_video_splash

    override fun initData() {
        // Without an ad_url argument the fragment returns at once and the video view stays empty.
        val adUrl = arguments?.getString("ad_url") ?: return
        vvSplash.playVideo(Uri.fromFile(File(DirContext.getDownloadDir(), adUrl.md5())))
    }
}
