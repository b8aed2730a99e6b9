/*
 * Holds one process-wide location stream fed by the Baidu location SDK. The init block sets up a
 * LocationClient, registers the listener and, if DataProvider holds a location under
 * "BD_LOCATION", publishes it at once. getCurrentLocation starts the client. The first usable
 * result is cached, published and then stops the client, so a fresh location needs another
 * getCurrentLocation call.
 */
package com.valmetia.gaochi.model.live

import androidx.lifecycle.MutableLiveData
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.GlobalConfig
import com.valmetia.gaochi.model.Location

/**
 * 百度定位结果数据源，定位成功后缓存结果并停止定位
 */
class LocationLiveData private constructor() : MutableLiveData<Location>() {
    /**
     * 实现监听器
     */
    private val locationListener: BDAbstractLocationListener = object : BDAbstractLocationListener() {
        /**
         * 接收异步返回的定位结果，参数是BDLocation类型参数
         */
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            // A null result is ignored, and the client keeps running until a usable one arrives.
            if (bdLocation != null) {
                // A fix that fails conversion is skipped, and locating goes on for the next one.
                val location = try { Location.from(bdLocation) } catch (e: Exception) { return }
                // The location is cached before it is published, so a later process start can seed
                // the value through the init block.
                DataProvider.putModel("BD_LOCATION", location)
                value = location
                // Stopping after the first success makes each start yield one update, even though
                // scanSpan and auto-notify would otherwise keep results coming.
                mLocationClient.stop()
            }
        }
    }

    //创建定位服务客户端
    private val mLocationClient: LocationClient
    /**
     * The listener reads mLocationClient only inside the callback, and the callback comes only
     * after start(), by which time this block has assigned it.
     */
    init {
        val client = LocationClient(GlobalConfig.application)
        val option = LocationClientOption()
        //设置定位模式
        option.locationMode =
            LocationClientOption.LocationMode.Hight_Accuracy
        //设置坐标类型
        option.setCoorType("bd09ll")
        //设置扫描间隔（位置定位间隔）
        option.scanSpan = 1000
        //设置是否需要地址信息
        option.setIsNeedAddress(true)
        //设置是否需要地址描述
        option.setIsNeedLocationDescribe(true)
        //设置是否需要设备方向结果
        option.setNeedDeviceDirect(false)
        //设置是否位置变化时定位SDK需要回调结果
        option.setLocationNotify(true)
        option.setIgnoreKillProcess(true)
        option.setIsNeedLocationDescribe(true) //可选，是否需要位置描述信息，默认为不需要，即参数为false
        option.setIsNeedLocationPoiList(true) //可选，是否需要周边POI信息，默认为不需要，即参数为false
        option.SetIgnoreCacheException(false) //可选，设置是否收集Crash信息，默认收集，即参数为false
        //设置是否使用gps
        option.setOpenGps(true)
        option.setIsNeedAltitude(false) //设置定位结果是否包含海拔信息。
        //设置无监听结果时，以监听位置变化的方式回调
        option.setOpenAutoNotifyMode()
        //位置变化回调：最小间隔3000 ms，距离1米
        option.setOpenAutoNotifyMode(3000, 1, 1)
        //设置SDK定位参数
        client.setLocOption(option)
        //注册定位服务监听器
        client.registerLocationListener(locationListener)
        mLocationClient = client
        // Observers get the last cached location at once. With no cached location the value stays
        // null until a result arrives.
        DataProvider.getModel("BD_LOCATION",
            Location::class.java)?.apply {
            value = this
        }
    }

    /**
     * This is the only call to start(), so no locating happens until some caller asks for it.
     */
    fun getCurrentLocation(){
        mLocationClient.start()
    }

    companion object {
        /**
         * The lazy holder builds the SDK client and registers the listener only once, on the first
         * get().
         */
        private val instance: LocationLiveData by lazy {
            LocationLiveData()
        }

        fun get(): LocationLiveData {
            return instance
        }
    }
}
