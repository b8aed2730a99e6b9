package com.valmetia.gaochi.ui.web

import android.webkit.WebView
import android.webkit.WebViewClient
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.ui.backTitle

/**
 * H5页面: loads extra "linker" in a WebView under the title extra "h5_title".
 */
class BaseWebViewActivity : BaseActivity() {

    private val webView by inject<WebView>(R.id.web_view)

    override fun getLayoutId() = R.layout.activity_base_web_view

    override fun onInitView() {
        backTitle(intent.getStringExtra("h5_title") ?: "")
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("linker") ?: "")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
