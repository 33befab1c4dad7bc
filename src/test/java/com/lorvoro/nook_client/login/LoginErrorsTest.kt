/*
 * Two failures on the login flow. A phone number that fails the app's check gives a toast and no
 * code is recorded for it on the backend. A wrong code shows the server's message, the code page
 * stays and no session is saved.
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
class LoginErrorsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun invalidPhoneSendsNothingAndWrongCodeShowsTheServersMessage() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        Screen.idle()
        // The test expects this number to fail the phone check: the toast below and no SMS code
        // recorded for it prove nothing was sent.
        Keyboard.type("12900000102")
        Screen.click(text(R.string.login_button_get_code))
        assertEquals(text(R.string.login_error_phone_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(NookBackend.lastSmsCode("12900000102"))

        val phone = "13900000102"
        requestCode(phone)
        // Adds one to the real code and wraps at 10 000 so the result keeps four digits and always
        // differs: 0042 becomes 0043, 9999 becomes 0000.
        val wrong = ((NookBackend.lastSmsCode(phone)!!.toInt() + 1) % 10_000).toString().padStart(4, '0')
        // As in LoginTest, typing the full code is enough to submit it; no button is tapped.
        Keyboard.type(wrong)
        Screen.waitUntil { shows("验证码错误") }
        // Still on the verification page, and the session stays empty.
        assertTrue(shows(text(R.string.verifycode_title)))
        assertFalse(UserSessionManager.isLoggedIn(app))
    }

}
