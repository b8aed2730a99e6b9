/*
 * Listens for connectivity-change broadcasts and publishes the current network type through
 * NetWorkMonitorManager, so anything reading that data learns of each change.
 */
package com.valmetia.gaochi.receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.valmetia.gaochi.utils.NetworkUtil

class NetStateReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions are ignored.
        if (intent!!.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val networkType = NetworkUtil.getNetworkType(context!!)
            NetWorkMonitorManager.getNetworkTypeData().postValue(networkType)
        }
    }

    companion object {
        //注册
        private val receiver = NetStateReceiver()
        fun registerReceiver(context: Context) {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            // The single receiver instance held in the companion is registered for connectivity
            // broadcasts only, with the given Context.
            context.registerReceiver(receiver, filter)
        }
    }
}
