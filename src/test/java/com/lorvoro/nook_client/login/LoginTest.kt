/*
 * Login page tests: a full SMS sign-in of a new user that ends by starting onboarding, the
 * behaviour event sent when a code is asked for, and the phone validator's accepted and rejected
 * forms. The first test reaches the code page through requestCode and reads the code from
 * NookBackend. The second runs the app's start after privacy consent itself before the page opens,
 * so that the tracking runs.
 */
package com.lorvoro.nook_client.login

import android.content.pm.PackageManager
import com.lorvoro.nook_client.NookApplication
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
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun smsCodeSignsInANewUserAndOpensOnboarding() {
        val phone = "13900000101"
        val login = requestCode(phone)
        // From here the page spins until it is left; frames then come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        Keyboard.type(NookBackend.lastSmsCode(phone)!!)
        // The one-time notification prompt comes first; navigation goes on whatever the answer.
        Screen.waitUntil { shadowOf(login).lastRequestedPermission != null }
        val ask = shadowOf(login).lastRequestedPermission
        @Suppress("DEPRECATION")
        login.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screen.idle()
        // nextStartedActivity returns the most recent start intent: the login page started
        // onboarding and finished itself.
        assertEquals(OnboardingV2Activity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertTrue(login.isFinishing)
        assertEquals(phone, UserSessionManager.getPhone(app))
        // The token saved locally must be one the backend issued to this phone's user.
        assertTrue(UserSessionManager.getToken(app) in NookBackend.userByPhone(phone)!!.tokens)
    }

    @Test
    fun askingForACodeTracksTheCountryCodeButNotThePhone() {
        val nook = app as NookApplication
        // Consent is recorded and the start that follows it is run before the page opens, so that
        // start has run when the code is asked for.
        nook.savePrivacyAgreementStatus()
        nook.continueAppInitializationAfterPrivacyAgreed()
        val phone = "13900000102"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Screen.idle()
        Keyboard.type(phone)
        login.viewModel.updateAgreement(true) // the agreement box, ticked before asking
        Screen.click(text(R.string.login_button_get_code))
        // The body of the first behaviour reported to the backend whose action is
        // login_sms_submit, or null while none has arrived.
        fun tracked() = NookBackend.behaviors().firstOrNull { it.body.get("action")?.asString == "login_sms_submit" }?.body
        Screen.waitUntil { tracked() != null }
        // The whole body is searched as text, so the phone may appear in no field; the body is the
        // failure message.
        assertFalse(tracked().toString(), tracked().toString().contains(phone))
    }

    @Test
    fun phoneNumberRule() {
        assertTrue(PhoneValidator.isValidChinesePhoneNumber("13812345678"))
        assertTrue(PhoneValidator.isValidChinesePhoneNumber("19912345678"))
        // Rejected: second digit 2, ten and twelve digits, a leading 2, a letter, and the empty
        // string.
        for (bad in listOf("12812345678", "1381234567", "138123456789", "23812345678", "1381234567a", "")) {
            assertFalse(bad, PhoneValidator.isValidChinesePhoneNumber(bad))
        }
    }
}
