/*
 * Runs WeatherModel against a local HttpServer that the gaochi.weather property points to, and
 * checks the one-line summary it posts for the first forecast entry. weatherFor serves a canned
 * body for the city and records each request's query string. It then polls for up to five seconds
 * until weatherData has a value, returning null on timeout.
 */
package com.valmetia.gaochi.model.viewmodel

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherModelTest {
    /**
     * Port 0 lets the system pick a free port, and the real port is read back from server.address
     * when the property is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val queries = ArrayList<String>()

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("gaochi.weather")
    }

    private fun weatherFor(city: String, forecast: String): String? {
        server.createContext("/weather_mini") { exchange ->
            queries += exchange.requestURI.query
            val body = """{"data":{"city":"$city","forecast":[$forecast]}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("gaochi.weather", "http://127.0.0.1:${server.address.port}/weather_mini")
        val model = WeatherModel()
        model.requestWeatherData(city)
        val end = System.currentTimeMillis() + 5000
        // Idling the main looper between 20 ms sleeps lets work that finishes off the test thread
        // post to weatherData before the deadline.
        while (model.weatherData.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return model.weatherData.value
    }

    @Test
    fun firstForecastIsShownWithDefaultsForMissingFields() {
        // This forecast entry has no type, high or low, so all three come from defaults.
        // URI.getQuery returns the decoded query, so the recorded city is plain text.
        assertEquals("晴 10~30℃", weatherFor("北京", """{"fengxiang":"北风"}"""))
        assertEquals(listOf("city=北京"), queries)
    }

    @Test
    fun belowZeroTemperaturesKeepTheirMinusSigns() {
        // Example: 低温 -8℃ and 高温 -1℃ must give the range -8~-1℃, so temperature parsing has to
        // keep the minus signs.
        assertEquals("小雪 -8~-1℃", weatherFor("哈尔滨", """{"type":"小雪","high":"高温 -1℃","low":"低温 -8℃"}"""))
    }
}
