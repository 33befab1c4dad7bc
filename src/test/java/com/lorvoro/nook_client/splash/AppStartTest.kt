/*
 * Runs the splash's consent dialog both ways on a fresh install where nothing has been agreed yet.
 * Agreeing must store consent at once. With no newer release and no session, it must then finish
 * the splash and start LoginActivity. Refusing must finish the splash and leave consent unstored.
 * Buttons are found by their string resources, so the checks follow the resource labels rather
 * than fixed text.
 */
package com.lorvoro.nook_client.splash

import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.login.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun consentAgreeStoresItAndLeavesTheSplash() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        assertFalse(app.hasAgreedPrivacyPolicy())

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Screen.idle(1_000)
        val agree = app.getString(R.string.login_agreement_dialog_confirm)
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.contains(agree) })

        Screen.click(agree)
        // Checked right after the click and before the version check ends, so consent must be
        // stored at the click itself.
        assertTrue(app.hasAgreedPrivacyPolicy())
        // The version check runs against the backend stand-in; with no newer version the splash
        // goes on to login, as nobody is logged in.
        Screen.waitUntil { splash.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun refuseFinishesTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Screen.idle(1_000)
        Screen.click(splash.getString(R.string.login_agreement_dialog_cancel))
        // Refusing is expected to finish the splash at once, with no wait.
        assertTrue(splash.isFinishing)
        assertFalse((RuntimeEnvironment.getApplication() as NookApplication).hasAgreedPrivacyPolicy())
    }
}
