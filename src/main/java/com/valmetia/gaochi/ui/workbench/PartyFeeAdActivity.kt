/*
 * Shows a splash image for about three seconds, then opens a web page keyed by the user's
 * encrypted ID card number, or warns that the number is missing and closes. onInitView starts a
 * one-second Handler countdown and asks UserViewModel to check the ID card. The observer stores
 * the result in idCard, which jump reads when the count reaches zero. If the fragment manager has
 * already saved state, jump defers itself through jumpPending until onResumeFragments runs.
 */
package com.valmetia.gaochi.ui.workbench

import android.content.Intent
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import com.common.widget.hide
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.model.IdCard
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.login.splash.ImageSplashFragment
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.utils.RsaUtil

class PartyFeeAdActivity : BaseActivity() {

    private val userViewMode: UserViewModel by viewModels { ViewModelFactory }
    var idCard: IdCard? = null

    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = true
    }

    override fun onInitView() {
        super.onInitView()
        backTitle("党费通")
        val sp = findViewById<View>(R.id.cl_skip)
        sp.hide()
        leftTime = 3
        // With leftTime at 3, messages fire at 1, 2 and 3 seconds and take leftTime to 2, 1 and 0.
        // The third message calls jump.
        handler.sendEmptyMessageDelayed(0, 1000)
        val fragment = ImageSplashFragment().apply {
            arguments = bundleOf("res_id" to R.mipmap.img_party_fee)
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
        // If no value has arrived by the time jump runs, idCard is still null and the missing-ID
        // alert is shown.
        userViewMode.idCard.observe(this) {
            idCard = it
        }
        userViewMode.checkIdCard()
    }

    var leftTime = 3

    private var jumpPending = false

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The flag is cleared before calling jump so a later resume does not repeat it. jump sets
        // it again if state is still saved.
        if (jumpPending) {
            jumpPending = false
            jump()
        }
    }

    // Counts down once per second, then jumps on
    val handler: Handler by lazy {
        Handler {
            leftTime--
            if (leftTime > 0) {
                handler.sendEmptyMessageDelayed(0, 1000)
            } else {
                jump()
            }
            true
        }
    }

    fun jump() {
        if (idCard == null || idCard?.user_card_num == null) {
            // Showing the dialog fragment after state is saved is not allowed, so the alert waits
            // for onResumeFragments.
            if (supportFragmentManager.isStateSaved) {
                jumpPending = true
                return
            }
            DialogFactory.alert().setTitle("提示").setContent(
                "您还未录入身份证信息, 请联系管理员到后台录入您的身份证信息。若已经录入请重新登陆尝试。"
            ).setPositiveButton("确定") { dialog, _ ->
                dialog.dismiss()
                this.finish()
            }.setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                this.finish()
            }.show(supportFragmentManager, "alert")
        } else {
            // The card number's UTF-8 bytes are RSA-encrypted with the embedded public key. They
            // are then Base64-encoded without line breaks so the value stays on one line in the
            // query string.
            val bytes: ByteArray = RsaUtil.encryptByPublicKey(
                idCard!!.user_card_num!!.toByteArray(Charsets.UTF_8),
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3WKF8O69Sphe0Uwk9PdxhS+cEOXUWIYuSCTiAI1TTT+7qv8uhW0by49IqVmApHcgYxd955g6PjIoz9sHZrbZlve+S4aIyrmzl6oWUQnvHTU0Q+H3QFY6PIqVJ/LB2XfevzATMf8uopArp+ttl18tijWNMw01X0+dG19f+i3+sgQIDAQAB"
            )

            val s = Base64.encode(bytes, Base64.NO_WRAP).toString(Charsets.UTF_8)
            val s1 =
                "https://wap.bank.ecitic.com/MsmbV3/rest/jtSkip/001?dftype=2&chl=YOUR_CHANNEL_CODE&jiaodf=$s"
            Log.i("PartyFeeAdActivity", s)
            val bundle = bundleOf(
                "h5_title" to "我的党费",
                "linker" to s1
            )
            // finish follows startActivity so pressing back on the web page does not return to
            // this splash.
            Intent(this, BaseWebViewActivity::class.java).run {
                putExtras(bundle)
                startActivity(this)
                finish()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing queued countdown messages stops jump from running after the activity is
        // destroyed.
        handler.removeMessages(0)
    }

}
