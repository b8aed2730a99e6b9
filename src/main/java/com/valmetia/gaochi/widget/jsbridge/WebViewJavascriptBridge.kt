/*
 * Declares sending a string, either alone or together with a CallBackFunction.
 */
package com.valmetia.gaochi.widget.jsbridge

/**
 * 写JS交互逻辑内容,桥接接口
 */
interface WebViewJavascriptBridge {

    fun send(data: String)

    fun send(data: String, responseCallback: CallBackFunction)
}
