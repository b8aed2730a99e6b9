/*
 * Tracks connectivity for the whole app and publishes the current NetworkType through one LiveData
 * held in the companion object. Nothing is posted until init runs: it builds the single instance
 * and registers its callback with ConnectivityManager in a way chosen by API level, or hands off
 * to NetStateReceiver below API 21. The callback posts a freshly computed type when a network
 * becomes available or is lost. Callers either observe getNetworkTypeData or poll
 * isNetworkAvailable.
 */
package com.valmetia.gaochi.receiver

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.lifecycle.MutableLiveData

import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.utils.NetworkUtil

/**
 * 网络变化监听类
 */
class NetWorkMonitorManager private constructor(private val application: Application) {

    companion object {
        /**
         * Assigned only in init; calling init again builds a new instance and registers a second
         * callback.
         */
        private lateinit var instance: NetWorkMonitorManager
        /**
         * 网络状态
         */
        private val stateLiveData = MutableLiveData<NetworkType>()

        /**
         * 获取网络状态
         */
        fun getNetworkTypeData(): MutableLiveData<NetworkType> {
            // Returns the shared mutable object itself, so callers can observe it and can also set
            // values on it.
            return stateLiveData
        }

        /**
         * 判断网络是否连接
         */
        fun isNetworkAvailable(): Boolean {
            // The value is null until the first callback posts, so this returns false right after
            // init; NETWORK_NO or NETWORK_UNKNOWN also give false.
            return stateLiveData.value != null
                    && stateLiveData.value != NetworkType.NETWORK_NO
                    && stateLiveData.value != NetworkType.NETWORK_UNKNOWN
        }

        /**
         * 初始化
         */
        fun init(application: Application) {
            instance = NetWorkMonitorManager(application)
            instance.initMonitor()
        }
    }

    /**
     * 用于监听网络变化
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        /**
         * 网络连接
         * @param network Network
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The type is recomputed from the application's overall state through NetworkUtil
            // rather than from the given network; postValue is used because these callbacks run
            // off the main thread.
            val type = NetworkUtil.getNetworkType(application)
            stateLiveData.postValue(type)
        }

        /**
         * 网络断开
         * @param network Network
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            // Below O the callback watches every matching network, so losing one, such as mobile
            // while Wi-Fi stays up, does not mean offline and the state is queried again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // 监听的是所有网络, 需重新获取当前网络状态
                stateLiveData.postValue(NetworkUtil.getNetworkType(application))
            } else {
                // From O only the default network is watched, so losing it is reported as no
                // network.
                stateLiveData.postValue(NetworkType.NETWORK_NO)
            }
        }

        /**
         * 网络正在断开
         * @param network Network
         * @param maxMsToLive Int
         */
        override fun onLosing(network: Network, maxMsToLive: Int) {
            // This and the remaining overrides only call super, so losing, capability, link and
            // unavailable events leave stateLiveData unchanged.
            super.onLosing(network, maxMsToLive)
        }

        /**
         * 网络功能发生了改变
         * @param network Network
         * @param networkCapabilities NetworkCapabilities
         */
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
        }

        /**
         * 网络连接信息发生了改变
         * @param network Network
         * @param linkProperties LinkProperties
         */
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
        }

        /**
         * 网络不可用
         */
        override fun onUnavailable() {
            super.onUnavailable()
        }
    }

    /**
     * 初始化
     */
    private fun initMonitor() {
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0 (API level 21)
            // A builder with nothing added yields a request matching many networks, so onAvailable
            // and onLost fire once for each network.
            val request = NetworkRequest.Builder().build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } else {
            NetStateReceiver.registerReceiver(application)
        }
    }
}
