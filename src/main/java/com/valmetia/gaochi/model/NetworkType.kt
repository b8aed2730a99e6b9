/*
 * Names the connection state: none, unknown, Wi-Fi or mobile.
 */
package com.valmetia.gaochi.model

/**
 * 网络类型
 */
enum class NetworkType {
    NETWORK_NO,
    NETWORK_UNKNOWN,
    NETWORK_WIFI,
    NETWORK_MOBILE,
}
