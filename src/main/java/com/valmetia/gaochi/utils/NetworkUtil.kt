/*
 * Classifies the device's active network as none, Wi-Fi, mobile or other through the deprecated
 * NetworkInfo API.
 */
package com.valmetia.gaochi.utils

import android.content.Context
import android.net.ConnectivityManager
import com.valmetia.gaochi.model.NetworkType

object NetworkUtil {

    /**
     * 获取当前网络类型; no connected network gives NETWORK_NO.
     */
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): NetworkType {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return when {
            // A network that exists but is still connecting counts as none.
            info == null || !info.isConnected -> NetworkType.NETWORK_NO
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkType.NETWORK_WIFI
            info.type == ConnectivityManager.TYPE_MOBILE -> NetworkType.NETWORK_MOBILE
            else -> NetworkType.NETWORK_UNKNOWN
        }
    }
}
