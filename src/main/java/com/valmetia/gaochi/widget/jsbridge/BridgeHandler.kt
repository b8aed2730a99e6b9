/*
 * Handlers receive optional string data and an optional CallBackFunction.
 */
package com.valmetia.gaochi.widget.jsbridge

interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}
