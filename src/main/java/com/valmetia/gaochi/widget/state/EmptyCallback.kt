/*
 * Empty-state callback whose onCreateView hands back the msv_empty_view layout resource id.
 */
package com.valmetia.gaochi.widget.state

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.R

/**
 * @rely:空界面无数据
 */
class EmptyCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.msv_empty_view
    }
}
