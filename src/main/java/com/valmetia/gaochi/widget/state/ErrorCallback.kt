/*
 * Error-state callback whose onCreateView hands back the msv_error_view layout resource id.
 */
package com.valmetia.gaochi.widget.state

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.R

/**
 * @rely:错误
 */
class ErrorCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.msv_error_view
    }
}
