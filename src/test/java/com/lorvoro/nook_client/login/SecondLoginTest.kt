/*
 * After a sign-in and a local logout, the login page offers the last account by the last four
 * digits of its phone. Changing phone opens the ordinary form without the number; going back and
 * using the offered account first asks for agreement, then shows the form with the number filled
 * in.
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
class SecondLoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun secondLoginOffersTheLastAccount() {
        val phone = "13900000104"
        Session.login(app, phone)
        UserSessionManager.clear(app) // logged out: the history stays
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Screen.idle()
        // 13900000104 must show as 用户0104.
        assertTrue(shows("用户" + phone.takeLast(4)))
        Screen.click(text(R.string.second_login_change_phone))
        assertTrue(shows(text(R.string.login_button_get_code)))
        // The full number is not prefilled on the changed-phone form.
        assertFalse(shows(phone))

        // Back leaves the form and returns to the account offer; idle lets the page redraw it.
        login.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        Screen.click(text(R.string.second_login_use_this_account))
        Screen.click(text(R.string.login_agreement_dialog_confirm)) // not agreed yet
        Screen.idle()
        assertTrue(shows(text(R.string.login_button_get_code)))
        // The offered account's phone is now in the form, with the texts as the failure message.
        assertTrue(Screen.texts().toString(), shows(phone))
    }

}
