/*
 * Activity whose only code here supplies layout activity_wx_pay_entrty to BaseActivity.
 */
package com.valmetia.gaochi.wxapi

import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity

class WXPayEntryActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_wx_pay_entrty
    }
}
