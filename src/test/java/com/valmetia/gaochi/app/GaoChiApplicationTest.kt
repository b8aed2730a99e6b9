/*
 * Checks what GaoChiApplication sets up at start: GlobalConfig's application, a handler on the
 * main looper, DataProvider storage that reads back at once, and a registered network monitor. The
 * monitor reports an available network after onAvailable and NETWORK_NO after onLost.
 */
package com.valmetia.gaochi.app

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.GlobalConfig
import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GaoChiApplicationTest {

    @Test
    fun startSetsWhatTheCodeReads() {
        // Without an application override in @Config, Robolectric builds the manifest's
        // application class, so the cast holds.
        val app = RuntimeEnvironment.getApplication() as GaoChiApplication
        assertSame(app, GlobalConfig.application)
        assertSame(Looper.getMainLooper(), GaoChiApplication.handle.looper)
        // MMKV is ready: DataProvider stores and reads back at once
        DataProvider.putString("domain", "http://127.0.0.1")
        assertEquals("http://127.0.0.1", DataProvider.getString("domain"))
        // the network monitor is registered and publishes the type of the network that comes up
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbacks = shadowOf(cm).networkCallbacks
        assertTrue(callbacks.isNotEmpty())
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // Running the main looper delivers anything the callbacks posted there before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NetWorkMonitorManager.isNetworkAvailable())
        callbacks.forEach { it.onLost(cm.activeNetwork!!) }
        // The looper is idled again so that the loss is delivered before the type is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NetworkType.NETWORK_NO, NetWorkMonitorManager.getNetworkTypeData().value)
    }
}
