/*
 * Opens the login page, taps the shown country code to open the picker, checks the four regions
 * pinned at the top of its list and picks one; the login page comes back showing that region's
 * code. Each step waits by running the main looper, since Screen.click itself waits until a
 * clickable element with the text is on screen.
 */
package com.lorvoro.nook_client.login

import android.content.pm.PackageManager
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.Keyboard
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.login.ui.LoginActivity
import com.lorvoro.nook_client.login.utils.PhoneValidator
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2Activity
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountryCodePickerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pickedCountryCodeReturnsToTheLoginPage() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        Screen.idle()
        // +86 is the code the page shows before any pick, as requestCode also expects "+86
        // $phone"; the top clickable element containing it is tapped.
        Screen.click("+86")
        // The second pinned entry being shown means the pinned block is on screen before it is
        // read.
        Screen.waitUntil { shows("中国香港") }
        // Mainland, Hong Kong, Macao and Taiwan are pinned on top, in that order.
        val top = Screen.texts().filter { it.startsWith("中国") }.take(4)
        // Only the part before the first space is compared, so whatever a row shows after its name
        // does not matter; the rows are taken in drawing order.
        assertEquals(listOf("中国", "中国香港", "中国澳门", "中国台湾"), top.map { it.substringBefore(' ') })
        Screen.click("中国澳门")
        // The login page is recognised again by its get-code button.
        Screen.waitUntil { shows(text(R.string.login_button_get_code)) }
        assertTrue(Screen.texts().toString(), shows("853"))
    }

}
