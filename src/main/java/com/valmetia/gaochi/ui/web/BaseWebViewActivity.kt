/*
 * Shows a web page and sends links to images and documents to native viewers instead of loading
 * them. Links reach openAttachment in two ways: the WebViewClient hook catches navigations, and
 * the script bridge hands each sent string to attachmentHandler on the UI thread. openAttachment
 * decides by the extension of the link's path alone, and false means the link is not claimed. Back
 * steps through page history before leaving.
 */
package com.valmetia.gaochi.ui.web

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.widget.jsbridge.BridgeHandler
import com.valmetia.gaochi.widget.jsbridge.CallBackFunction
import com.valmetia.gaochi.widget.jsbridge.WebViewJavascriptBridge

/**
 * H5页面: loads extra "linker" in a WebView under the title extra "h5_title". A link to an image
 * opens in ProcessImageActivity and a link to a document in FileReaderActivity, whether the page
 * follows it or sends it through window.WebViewJavascriptBridge.send(url).
 */
class BaseWebViewActivity : BaseActivity() {

    companion object {
        private val IMAGE_TYPES = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")
        private val FILE_TYPES = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "zip", "rar", "7z")
    }

    private val webView by inject<WebView>(R.id.web_view)

    /**
     * 打开附件: answers "true" when the link was opened in a viewer
     */
    private val attachmentHandler = object : BridgeHandler {
        override fun handler(data: String?, function: CallBackFunction?) {
            // A null message becomes an empty url, which matches no type, so the caller gets
            // "false".
            function?.onCallBack(openAttachment(data ?: "").toString())
        }
    }

    override fun getLayoutId() = R.layout.activity_base_web_view

    override fun onInitView() {
        backTitle(intent.getStringExtra("h5_title") ?: "")
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load because a viewer was started; false
            // lets the page navigate as usual.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = openAttachment(url)
        }
        webView.addJavascriptInterface(object : WebViewJavascriptBridge {
            // Only this one-argument send carries the annotation, so it is the only method script
            // can call; its answer goes to an empty callback and is dropped.
            @JavascriptInterface
            override fun send(data: String) = send(data, CallBackFunction { })

            override fun send(data: String, responseCallback: CallBackFunction) {
                // Script-interface calls arrive on a WebView background thread, so starting
                // activities is moved to the UI thread.
                runOnUiThread { attachmentHandler.handler(data, responseCallback) }
            }
        }, "WebViewJavascriptBridge")
        webView.loadUrl(intent.getStringExtra("linker") ?: "")
    }

    private fun openAttachment(url: String): Boolean {
        // Only the path counts, so a query or fragment cannot change the type; a url with no path
        // is not an attachment.
        val path = Uri.parse(url).path ?: return false
        // For the path "/docs/Plan.V2.DOCX" the text after the last dot lowercases to "docx", a
        // document, and the viewer title becomes "Plan.V2.DOCX"; a path without a dot yields "",
        // which matches neither set.
        when (path.substringAfterLast('.', "").lowercase()) {
            in IMAGE_TYPES -> startActivity(Intent(this, ProcessImageActivity::class.java).putExtra("linker", url))
            in FILE_TYPES -> startActivity(
                Intent(this, FileReaderActivity::class.java)
                    .putExtra("preview_url", url)
                    .putExtra("h5_title", path.substringAfterLast('/'))
            )
            else -> return false
        }
        return true
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
