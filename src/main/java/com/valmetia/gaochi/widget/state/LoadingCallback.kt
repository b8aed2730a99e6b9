/*
 * Loading-state callback whose onCreateView hands back the msv_loading_view layout resource id.
 */
package com.valmetia.gaochi.widget.state

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.R

/**
 * @rely:加载中
 */
class LoadingCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.msv_loading_view
    }
}
