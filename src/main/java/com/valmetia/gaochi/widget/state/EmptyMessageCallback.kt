/*
 * Empty-state callback variant whose onCreateView hands back the layout_empty_msg layout resource
 * id.
 */
package com.valmetia.gaochi.widget.state

import com.common.widget.loadsir.callback.Callback
import com.valmetia.gaochi.R

/**
 * @rely:空界面无数据
 */
class EmptyMessageCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.layout_empty_msg
    }
}
