/*
 * Checks that one getCurrentLocation request publishes the position set in the gaochi.location
 * system properties to LocationLiveData observers and stores that same Location in DataProvider
 * under BD_LOCATION. The @After hook clears those properties so that later tests start with no
 * configured position.
 */
package com.valmetia.gaochi.model.live

import android.os.Looper
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationLiveDataTest {

    @After
    fun clear() = listOf("lat", "lng", "city").forEach { System.clearProperty("gaochi.location.$it") }

    /** The main screen asks for the position once; the fix is published, cached, and locating stops. */
    @Test
    fun currentLocationIsPublishedAndCached() {
        System.setProperty("gaochi.location.lat", "31.23")
        System.setProperty("gaochi.location.lng", "121.47")
        System.setProperty("gaochi.location.city", "上海市")
        val seen = ArrayList<Location>()
        LocationLiveData.get().observeForever { seen += it }
        // A LiveData observer is handed any value already held as soon as it is added. Clearing
        // the list here keeps only what the request below publishes.
        seen.clear()
        LocationLiveData.get().getCurrentLocation()
        // Advances the main looper by five seconds so that any delayed locating work runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals(listOf("上海市"), seen.map { it.city })
        assertEquals(31.23, seen[0].lat, 0.0)
        assertEquals(seen[0], DataProvider.getModel("BD_LOCATION", Location::class.java))
    }
}
