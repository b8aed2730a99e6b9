package com.valmetia.gaochi.ui.login.splash

import android.widget.ImageView
import com.common.ktx.md5
import com.common.widget.components.inject
import com.common.widget.loader.GlideApp
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.core.DirContext
import java.io.File

/**
 * 图片启动页: a full-screen image, the resource `res_id` or the cached advert file of `ad_url`.
 */
class ImageSplashFragment : BaseFragment() {
    private val ivSplash: ImageView by inject(R.id.iv_splash)

    override fun getLayoutId() = R.layout.fragment_image_splash

    override fun initData() {
        // A missing res_id reads as 0. A non-zero res_id wins over ad_url; with neither, the image
        // stays empty.
        val resId = arguments?.getInt("res_id") ?: 0
        val adUrl = arguments?.getString("ad_url")
        if (resId != 0) {
            // A bundled resource needs no download, so it is shown directly.
            ivSplash.setImageResource(resId)
        } else if (adUrl != null) {
            // AdvertViewModel stores the advert under the md5 of its source.
            GlideApp.with(requireContext()).load(File(DirContext.getDownloadDir(), adUrl.md5())).centerCrop().into(ivSplash)
        }
    }
}
