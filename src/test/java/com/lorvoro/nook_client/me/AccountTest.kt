/*
 * Settings flows of a signed-in user: logout and account cancellation. Each test signs in its own
 * phone through Session, opens pages with Ui and checks the session, the push alias, the started
 * activities and the backend's user records. The waits are long and in real time because backend
 * calls, a confirm delay and a resend cooldown run off the main looper; Ui.closeAll is called
 * after each test.
 */
package com.lorvoro.nook_client.me

import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.bootstrap.UmengPushAlias
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.login.ui.LoginActivity
import com.lorvoro.nook_client.me.Ui.nextStarted
import com.lorvoro.nook_client.me.Ui.shown
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraft
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.settings.CancelAccountActivity
import com.lorvoro.nook_client.settings.SettingsActivity
import com.lorvoro.nook_client.settings.VerifyIdentityActivity
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.umeng.message.PushAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    /** Whether the push alias of [nookNumber] is bound to this device (the probe unbinds it, so it is bound again). */
    private fun aliasBound(nookNumber: String): Boolean {
        var bound = false
        // A successful delete means the alias was bound; the callback writes the result into
        // bound.
        PushAgent.getInstance(app).deleteAlias(nookNumber, UmengPushAlias.ALIAS_TYPE) { ok, _ -> bound = ok }
        // Binds the alias again after a successful probe, so checking does not change the state; a
        // failed delete sets nothing back.
        if (bound) PushAgent.getInstance(app).setAlias(nookNumber, UmengPushAlias.ALIAS_TYPE) { _, _ -> }
        return bound
    }

    @Test
    fun logoutClearsTheSessionKeepsHistoryAndConsentAndSignsOutOnTheServer() {
        val phone = "13800000911"
        Session.login(app, phone)
        // Consent is set here so the test can check that logout keeps it.
        UserSessionManager.setLoginAgreementAccepted(app, true)
        val nook = UserSessionManager.getNookNumber(app)!!
        assertTrue(aliasBound(nook))
        // A saved onboarding draft for this user; the end of the test checks that logout removed
        // it.
        OnboardingDraftRepository(app).save(OnboardingDraft(step = "Survey1", updatedAt = 0))

        Ui.open(SettingsActivity::class.java)
        Screen.idle(500)
        val logout = app.getString(R.string.settings_item_logout)
        Screen.click(logout)
        assertTrue(shown(app.getString(R.string.settings_logout_confirm_title)))
        Screen.click(app.getString(R.string.settings_logout_confirm_exit))

        assertFalse(UserSessionManager.isLoggedIn(app))
        assertEquals(phone, UserSessionManager.getLastLoginPhone(app))
        assertTrue(UserSessionManager.isLoginAgreementAccepted(app))
        // The logout unbound the push alias for this user's Nook number.
        assertFalse(aliasBound(nook))
        assertEquals(LoginActivity::class.java.name, nextStarted()) // the last started comes first
        assertEquals(MainActivity::class.java.name, nextStarted())
        // Sign-out on the server is awaited up to 30 s: the user's token list empties once the
        // logout reaches the backend.
        Screen.waitUntil(30_000) { NookBackend.userByPhone(phone)!!.tokens.isEmpty() }
        // Signing in again as the same user starts onboarding afresh: the draft went with the logout.
        Session.login(app, phone)
        assertNull(OnboardingDraftRepository(app).load())
    }

    @Test
    fun cancelAccountUnlocksSendsACodeAndDeactivatesWithIt() {
        val phone = "13800000912"
        Session.login(app, phone)
        Ui.open(CancelAccountActivity::class.java)
        Screen.idle(500)
        assertTrue(shown(app.getString(R.string.cancel_account_risk_title)))
        val confirm = app.getString(R.string.cancel_account_confirm)
        assertFalse(Ui.enabled(confirm))
        Screen.waitUntil(40_000) { Ui.enabled(confirm) } // a 10 s delay of real time
        Screen.click(confirm)
        Screen.click(app.getString(R.string.cancel_account_dialog_confirm_btn)) // in the dialog
        // Waits for the result of sending the code as a toast; the next line checks it is the sent
        // message.
        Screen.waitUntil(30_000) { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.verifycode_toast_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(VerifyIdentityActivity::class.java.name, nextStarted())

        Ui.closeAll()
        val verify = Ui.open(VerifyIdentityActivity::class.java).get()
        Screen.idle(500)
        assertTrue(shown(phone))
        val first = NookBackend.lastSmsCode(phone)!!
        // A code sure to differ from the real one: 0000, or 1111 when the real code is 0000.
        Ui.type(if (first == "0000") "1111" else "0000")
        Screen.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A wrong code leaves the account and the session as they were.
        assertTrue(UserSessionManager.isLoggedIn(app))

        // Resend after the 60 s cooldown (real time): only the new code counts.
        val resend = app.getString(R.string.verifycode_button_resend)
        Screen.waitUntil(120_000) { resend in Screen.texts() }
        // Counting toasts tells a new toast from the earlier one even when both show the same
        // text.
        val toasts = ShadowToast.shownToastCount()
        Screen.click(resend)
        Screen.waitUntil(30_000) { ShadowToast.shownToastCount() > toasts }
        // The newest code for the phone, sent by the resend.
        Ui.type(NookBackend.lastSmsCode(phone)!!)
        Screen.waitUntil(30_000) { verify.isFinishing }
        // Cancellation removes the user on the backend and, unlike logout, also clears the
        // remembered phone.
        assertNull(NookBackend.userByPhone(phone))
        assertFalse(UserSessionManager.isLoggedIn(app))
        assertNull(UserSessionManager.getLastLoginPhone(app))
        assertEquals(LoginActivity::class.java.name, nextStarted())
    }
}
