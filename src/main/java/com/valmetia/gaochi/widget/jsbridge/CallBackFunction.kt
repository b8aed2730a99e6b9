package com.valmetia.gaochi.widget.jsbridge

/**
 * Receives the answer a page or a handler sends back through the bridge.
 */
fun interface CallBackFunction {
    /**
     * data may be null. Being a fun interface, Kotlin can pass a lambda such as CallBackFunction {
     * }.
     */
    fun onCallBack(data: String?)
}
