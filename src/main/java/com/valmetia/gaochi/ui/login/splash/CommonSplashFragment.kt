package com.valmetia.gaochi.ui.login.splash

import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment

/**
 * 默认启动页: shown while no advert is ready.
 */
class CommonSplashFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.fragment_common_splash

    /**
     * Nothing to load; the layout alone is the page.
     */
    override fun initData() {}
}
