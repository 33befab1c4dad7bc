/*
 * Drives the profile page through its edit sheets and checks what reaches the stub server, the
 * session and the talent record. Nickname, birthday and region are edited in the UI and read back
 * from NookBackend's stored profile. The region can also come from a last known GPS fix named by a
 * shadowed geocoder. Other tests store region text first, to see how the sheet matches it to the
 * picker's levels, or walk the nationwide picker by scrolling. One test calls the view model's
 * birthday handler directly to check zodiac numbers at sign boundaries.
 */
package com.lorvoro.nook_client.me

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.me.Ui.shown
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.profile.UserProfileActivity
import com.lorvoro.nook_client.page.profile.UserProfileViewModel
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()
    private val save get() = app.getString(R.string.common_save)

    /**
     * The field as stored on the stub server, or null when absent; the user must exist or the !!
     * throws.
     */
    private fun stored(phone: String, field: String) = NookBackend.userByPhone(phone)!!.profile.get(field)?.asString

    /** The device's geocoder (it needs the platform's network service): names every fix as Nanshan, Shenzhen. */
    @Implements(Geocoder::class)
    class NanshanGeocoder {
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        /**
         * Ignores the coordinates and the limit: every lookup returns this one address, whose
         * three levels later show up space-joined in the stored region.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply { adminArea = "广东省"; locality = "深圳市"; subLocality = "南山区" })
    }

    @Test
    @Config(shadows = [NanshanGeocoder::class])
    fun editsGoThroughTheirSheetsToTheServerTheSessionAndTheTalent() {
        val phone = "13800000941"
        Session.login(app, phone)
        Ui.open(UserProfileActivity::class.java)
        Screen.waitUntil(30_000) { shown("用户0941") }

        Screen.click(app.getString(R.string.profile_field_name))
        Ui.type("小诺")
        Screen.click(save)
        // The save travels through the network layer, so the test polls the server record instead
        // of checking at once.
        Screen.waitUntil(30_000) { stored(phone, "nickname") == "小诺" }
        assertEquals("小诺", UserSessionManager.getNickname(app))

        // The birthday sheet opens on 2000-01-01; the zodiac follows, and the talent is made again.
        Screen.click(app.getString(R.string.profile_field_birthday))
        // Saving without touching the picker keeps the sheet's starting date, 2000-01-01.
        Screen.click(save)
        // The zodiac is stored as a number: 1 January falls in Capricorn, numbered 10, in a scheme
        // where Aries (from 21 March) is 1.
        Screen.waitUntil(30_000) { stored(phone, "zodiac") == "10" && shown(app.getString(R.string.profile_constellation_capricorn)) }
        assertEquals("2000-01-01", stored(phone, "birthday"))
        val talent = HttpRequest.create(TalentApi::class.java)
        // The talent record keeps the birthday with a midnight time appended.
        Screen.waitUntil(30_000) { runBlocking { talent.getUserTalent().data?.birthday } == "2000-01-01 00:00:00" }

        // The region from the current location (the device's fix, named by its geocoder).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both location permissions are granted first; Robolectric's location manager then returns
        // this fix as the last known GPS location.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.53; longitude = 113.93; time = System.currentTimeMillis() },
        )
        Screen.click(app.getString(R.string.profile_field_region))
        Screen.click(app.getString(R.string.profile_location_get_current))
        Screen.click(app.getString(R.string.common_dialog_confirm))
        // The geocoder's province, city and district, joined by single spaces.
        Screen.waitUntil(30_000) { stored(phone, "region") == "广东省 深圳市 南山区" }
        assertEquals(app.getString(R.string.profile_toast_region_updated), ShadowToast.getTextOfLatestToast())
    }

    /** Opens the region sheet on a stored region, as a person reopening the profile would. */
    private fun openRegionSheet(region: String) {
        // Closes the earlier page so the reopened one loads the newly stored region.
        Ui.closeAll()
        runBlocking { HttpRequest.create(ProfileApi::class.java).updateProfile(mapOf("region" to region)) }
        Ui.open(UserProfileActivity::class.java)
        Screen.waitUntil(30_000) { shown(region) }
        Screen.click(app.getString(R.string.profile_field_region))
        Screen.idle(500)
    }

    @Test
    fun regionParser() {
        val phone = "13800000942"
        Session.login(app, phone)
        // Short names match the full ones, level by level.
        openRegionSheet("浙江 杭州 西湖")
        // Each short level is matched to its full name with its suffix: 浙江 to 浙江省, 杭州 to 杭州市, 西湖
        // to 西湖区.
        Screen.waitUntil(30_000) { shown("浙江省") && shown("杭州市") && shown("西湖区") }
        Screen.click(save)
        Screen.waitUntil(30_000) { stored(phone, "region") == "浙江省 杭州市 西湖区" }
        // A level the text skips is found by name anywhere in it (the city of Beijing is 北京市).
        openRegionSheet("北京市 东城区")
        Screen.click(save)
        // The province-level city fills both the province and the city level.
        Screen.waitUntil(30_000) { stored(phone, "region") == "北京市 北京市 东城区" }
        // Text naming no place selects nothing: saving does nothing and the sheet stays open.
        openRegionSheet("火星")
        Screen.click(save)
        // The picker's title still on screen shows the sheet did not close.
        assertTrue(shown(app.getString(R.string.profile_picker_region_title)))
    }

    /** Regions of the whole country are offered, beyond the provinces the first region list held. */
    @Test
    fun regionsAcrossTheCountry() {
        val phone = "13800000944"
        Session.login(app, phone)
        Ui.open(UserProfileActivity::class.java)
        Screen.waitUntil(30_000) { shown("用户0944") }
        fun pick(name: String) {
            // The list keeps its scroll between levels: from its top, scroll until the name shows.
            fun scroll(by: Float) = Screen.nodes().last { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, by)
            // Scrolling starts from the top each time: a large negative offset runs the list back
            // to its first row.
            Nodes.waitUntil { shown(app.getString(R.string.profile_picker_region_title)) }
            scroll(-1e5f)
            // Each poll that misses scrolls down by 100 and yields false, so polling goes on until
            // the name appears.
            Nodes.waitUntil { shown(name) || false.also { scroll(100f) } }
            Screen.click(name)
        }
        Screen.click(app.getString(R.string.profile_field_region))
        pick("河北省")
        pick("石家庄市")
        pick("长安区")
        Screen.click(save)
        Screen.waitUntil(30_000) { stored(phone, "region") == "河北省 石家庄市 长安区" && shown("河北省 石家庄市 长安区") }
        Screen.click(app.getString(R.string.profile_field_region))
        // Tapping the chosen province brings the province list back before the next pick.
        Screen.click("河北省") // back to the province tab
        pick("黑龙江省")
        pick("哈尔滨市")
        pick("道外区")
        Screen.click(save)
        Screen.waitUntil(30_000) { stored(phone, "region") == "黑龙江省 哈尔滨市 道外区" }
        // Reopening shows the saved region is loaded back from the server, not kept from the
        // sheet.
        Ui.closeAll()
        Ui.open(UserProfileActivity::class.java)
        Screen.waitUntil(30_000) { shown("黑龙江省 哈尔滨市 道外区") }
    }

    @Test
    fun zodiacCalculation() {
        Session.login(app, "13800000943")
        // Built directly, without an activity, so the birthday handler can be called on its own.
        val vm = UserProfileViewModel(app)
        fun zodiac(birthday: String): Int? {
            vm.onBirthdayUpdated(birthday)
            return vm.uiState.value.userProfile?.zodiac
        }
        // Boundaries: 20 March is still 12 and 21 March (a time suffix is accepted) is 1; 21/22
        // June, 19/20 January and 22 December are checked the same way.
        assertEquals(12, zodiac("1999-03-20"))
        assertEquals(1, zodiac("1999-03-21 08:30"))
        assertEquals(3, zodiac("2001-06-21"))
        assertEquals(4, zodiac("2001-06-22"))
        assertEquals(10, zodiac("2002-12-22"))
        assertEquals(10, zodiac("2003-01-19"))
        assertEquals(11, zodiac("2003-01-20"))
        // A month of 13 and text that is no date both leave the zodiac null.
        assertEquals(null, zodiac("2003-13-01"))
        assertEquals(null, zodiac("生日"))
    }
}
