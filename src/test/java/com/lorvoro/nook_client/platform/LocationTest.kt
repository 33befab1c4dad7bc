/*
 * Tests AmapLocationHelper.requestCurrentAddress against Robolectric's LocationManager and a
 * shadow Geocoder whose answers come from a shared list. A test grants a permission, sets a
 * last-known fix, names the place and reads the string passed to the callback. Province, city and
 * district are joined by spaces; without them the trimmed address line is used, else street and
 * number joined. Without a permission the answer is null.
 */
package com.lorvoro.nook_client.platform

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.location.AmapLocationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The host's geocoder: what it names every place (Robolectric's own keeps one list per instance). */
@Implements(Geocoder::class)
class HostGeocoder {
    /**
     * The list is kept static, so every Geocoder instance the code creates answers with the same
     * places.
     */
    companion object {
        var places: List<Address> = emptyList()

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = places.take(maxResults)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostGeocoder::class])
class LocationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun request(): String? {
        // A sentinel distinct from null, so a null answer also ends the wait.
        var answer: String? = "none yet"
        AmapLocationHelper.requestCurrentAddress(app) { answer = it }
        Screen.waitUntil { answer != "none yet" }
        return answer
    }

    private fun named(build: Address.() -> Unit) {
        // Replaces the list with one Address in Locale.CHINA, configured by the block.
        HostGeocoder.places = listOf(Address(Locale.CHINA).apply(build))
    }

    @Test
    fun oneFixGivesProvinceCityDistrict() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.54; longitude = 113.93; time = System.currentTimeMillis() })
        named { adminArea = "广东省"; locality = "深圳市"; subLocality = "南山区"; setAddressLine(0, "广东省深圳市南山区科技园") }
        // With region parts set, they are joined by single spaces and the address line is not
        // used.
        assertEquals("广东省 深圳市 南山区", request())
    }

    /** Fallbacks: the address line when no region is named, else the parts joined; no permission gives null. */
    @Test
    fun fallbacksAndFailures() {
        // No permission has been granted yet, so the answer is null.
        assertEquals(null, request())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis() })
        named { setAddressLine(0, " 上海市浦东新区世纪大道 ") }
        // With only an address line, it is returned with its surrounding spaces trimmed.
        assertEquals("上海市浦东新区世纪大道", request())
        named { thoroughfare = "世纪大道"; subThoroughfare = "100号" }
        // Without an address line or region, street and number are joined with no space.
        assertEquals("世纪大道100号", request())
    }
}
