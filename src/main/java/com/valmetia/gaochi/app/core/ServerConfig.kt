package com.valmetia.gaochi.app.core

/**
 * 服务器地址设置. Each read asks the system properties, so a run or a test points the app at
 * another server (e.g. a stand-in on 127.0.0.1) by setting them before the request.
 */
object ServerConfig {
    /**
     * 办公服务器地址 (also the host of the H5 pages)
     */
    val baseUrl: String
        get() = System.getProperty("gaochi.server", "http://203.0.113.4:2180")

    /**
     * 天气查询地址
     */
    val weatherUrl: String
        get() = System.getProperty("gaochi.weather", "http://wthrcdn.etouch.cn/weather_mini")
}
