package com.valmetia.gaochi.network

import com.calvoto.kromise.Kromise
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.OfficeStandIn.base
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.FileManager
import com.valmetia.gaochi.model.viewmodel.AboutViewModel
import com.valmetia.gaochi.model.viewmodel.MessageViewModel
import com.valmetia.gaochi.model.viewmodel.NoticeViewModel
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.WeatherModel
import com.valmetia.gaochi.network.callback.DeferredCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.zip.ZipFile

/** The app's network code (view models, ApiManager, the callbacks) against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfficeServerApiTest {

    @Before
    fun pointTheAppAtTheStandIn() = OfficeStandIn.fresh()

    @After
    fun forgetTheStandIn() = OfficeStandIn.forget()

    private fun <D, F> settle(kromise: Kromise<D, F>): Pair<D?, F?> {
        val done = AtomicReference<Pair<D?, F?>>()
        kromise.then { done.set(it to null) }.fail { done.set(null to it) }
        idleUntil { done.get() != null }
        return done.get()
    }

    private fun login(name: String, password: String = "123456"): User {
        val user = settle(DeferredCallback(ApiManager.api.login(name, password)).kromise()).first!!
        UserLiveData.get().value = user
        return user
    }

    @Test
    fun passwordLoginKeepsTheUserAndAWrongPasswordFailsWithTheServersMessage() {
        val users = UserViewModel()
        users.login("zhangwei", "123456")
        idleUntil { UserLiveData.isLogin() && DataProvider.getString("domain") == base }
        val user = UserLiveData.get().value!!
        assertEquals("101" to "研发一组", user.id to user.department)
        assertFalse(user.isFirstLogin())
        // the token the interceptor now adds opens the member calls; the list is the user's
        val functions = settle(DeferredCallback(ApiManager.api.workbench(user.id)).kromise()).first!!
        assertEquals(7, functions.size)

        assertEquals("-1" to "用户名或密码错误",
            settle(DeferredCallback(ApiManager.api.login("zhangwei", "12345")).kromise()).second)
        users.login("zhangwei", "12345")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(UserLiveData.isLogin())
    }

    @Test
    fun captchaLoginOfAFirstTimeUserThenTheNewPasswordIsTheOneThatWorks() {
        val sms = mutableListOf<String>()
        val log = object : Handler() {
            override fun publish(record: LogRecord) { sms += record.message }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("standin.office").addHandler(log)
        try {
            val users = UserViewModel()
            settle(users.sendCaptcha("13800000102"))
            val code = Regex("13800000102: 验证码 (\\d+)").find(sms.joinToString("\n"))!!.groupValues[1]
            users.loginByCaptcha("13800000102", "x$code")
            idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误或已过期" }
            users.loginByCaptcha("13800000102", code)
            idleUntil { UserLiveData.isLogin() }
            assertTrue(UserLiveData.get().value!!.isFirstLogin())

            assertNotNull(settle(users.setPassword("lina2024")).first)
            assertEquals("-1", settle(DeferredCallback(ApiManager.api.login("lina", "123456")).kromise()).second!!.first)
            assertFalse(login("lina", "lina2024").isFirstLogin())
        } finally {
            Logger.getLogger("standin.office").removeHandler(log)
        }
    }

    @Test
    fun noticeListPagesByTenAndFiltersByReadStateAndTitle() {
        login("zhangwei")
        val notices = NoticeViewModel()
        val unread = notices.getViewModel(1, 4)
        unread.refresh()
        idleUntil { unread.page == 2 }
        assertEquals(10, unread.data.value!!.second.size)
        assertEquals(12, unread.numData.value)
        unread.load()
        idleUntil { unread.page == 3 }
        assertEquals(2 to 12, unread.data.value!!.let { it.first to it.second.size })

        unread.refresh("体检")
        idleUntil { unread.page == 2 }
        assertEquals(listOf("关于员工体检安排的通知"), unread.data.value!!.second.map { it.title })

        val read = notices.getViewModel(2, 4)
        read.refresh()
        idleUntil { read.page == 2 }
        assertEquals(3 to 3, read.data.value!!.second.size to read.numData.value)
    }

    @Test
    fun homeMessagesAddTheSystemRowOnlyWhenTheServerHasOne() {
        login("zhangwei")
        val rows = MessageViewModel().getLastNotice()
        idleUntil { rows.value != null }
        assertEquals(listOf(2, 3, 4, -1), rows.value!!.map { it.type })
        assertEquals(5, rows.value!!.last().notnum)

        // a success without data rejects in DeferredCallback, so the list comes without that row
        val user = login("wuting")
        assertEquals("200" to "NULL", settle(DeferredCallback(ApiManager.api.homeSysMessage(user.id)).kromise()).second)
        val other = MessageViewModel().getLastNotice()
        idleUntil { other.value != null }
        assertEquals(listOf(2, 3, 4), other.value!!.map { it.type })
    }

    @Test
    fun anExpiredOrReplacedLoginLogsTheUserOut() {
        val user = login("zhangwei")
        // the same account logs in elsewhere: this token is replaced (-400)
        settle(DeferredCallback(ApiManager.api.login("zhangwei", "123456")).kromise())
        AboutViewModel().getAboutData()
        idleUntil { !UserLiveData.isLogin() }

        // a token the server doesn't know (-422)
        UserLiveData.get().value = user.copy(token = "0123456789abcdef")
        assertEquals("-422", settle(DeferredCallback(ApiManager.api.workbench(user.id)).kromise()).second!!.first)
        idleUntil { !UserLiveData.isLogin() }
    }

    @Test
    fun versionCheckOffersTheNewestForcedWhenAForcedOneWasSkippedAndItsPackageDownloads() {
        val update = UpdateViewModel()
        val version = update.getVersion("1.0.0")
        idleUntil { version.value != null }
        assertEquals("1.2.0" to "3", version.value!!.version_num to version.value!!.version_type)
        update.isShow = true
        assertTrue(update.needShow())

        val target = File(RuntimeEnvironment.getApplication().cacheDir, "update.apk")
        val apk = settle(FileManager.download(version.value!!.version_url, target)).first!!
        assertNotNull(ZipFile(apk).use { it.getEntry("README.txt") })

        // up to date: the server answers success without data, which DeferredCallback rejects
        assertEquals("200" to "NULL", settle(DeferredCallback(ApiManager.api.version("1.2.0")).kromise()).second)
    }

    @Test
    fun anUploadedFileIsServedBackAtTheAddressItGets() {
        login("zhangwei")
        val cache = RuntimeEnvironment.getApplication().cacheDir
        val file = File(cache, "avatar.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 1, 2, 3)) }
        val upload = settle(FileManager.uploadFile(file)).first!!
        assertEquals(base, upload.http)
        val back = settle(FileManager.download("${upload.http}/${upload.url}", File(cache, "back.png"))).first!!
        assertArrayEquals(file.readBytes(), back.readBytes())
    }

    @Test
    fun weatherComesFromTheWeatherSetting() {
        val weather = WeatherModel()
        weather.requestWeatherData("北京市")
        idleUntil { weather.weatherData.value != null }
        assertEquals("晴 19~31℃", weather.weatherData.value)
    }
}
