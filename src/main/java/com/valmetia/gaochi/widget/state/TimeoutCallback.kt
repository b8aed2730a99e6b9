/*
 * Timeout-state callback whose onCreateView hands back the msv_no_network_view layout resource id.
 */
package com.valmetia.gaochi.widget.state

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.R

/**
 * @rely:加载超时
 */
class TimeoutCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.msv_no_network_view
    }
}
