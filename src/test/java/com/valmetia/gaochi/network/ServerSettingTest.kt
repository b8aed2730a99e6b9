package com.valmetia.gaochi.network

import com.sun.net.httpserver.HttpServer
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The office server's address is a setting: requests go where it points at the time, and the
 * token goes only to that host.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSettingTest {
    private val servers = ArrayList<HttpServer>()

    /** A server on a free port of 127.0.0.1 that answers every call with success and keeps the form. */
    private fun server(forms: MutableList<String>): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            forms += URLDecoder.decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8), "UTF-8")
            // code is the string "200", and the response is parsed from it for isSuccess.
            val body = """{"code":"200","msg":"ok","data":{},"notnum":0,"num":0}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        servers.forEach { it.stop(0) }
        System.clearProperty("gaochi.server")
    }

    @Test
    fun requestsFollowTheSettingAndCarryTheTokenOfTheLoggedInUser() {
        // The token tok-7 and user id 7 are what every request below must carry.
        UserLiveData.get().value = User("7", "2", "3", "A007", "", "张三", null, "高驰", "办公室", "主任", "tok-7", 1, null)
        val first = ArrayList<String>()
        val second = ArrayList<String>()
        System.setProperty("gaochi.server", server(first))
        assertEquals(true, ApiManager.api.register("7", "reg-1").execute().body()!!.isSuccess)
        // The address is changed between calls; an address read only once would send the logout to
        // the first server.
        System.setProperty("gaochi.server", server(second))
        ApiManager.api.logout().execute()
        // Each server receives exactly one call, with the token first in the form.
        assertEquals(listOf("token=tok-7&user_id=7&registration_id=reg-1"), first)
        assertEquals(listOf("token=tok-7&do=logout"), second)
    }
}
