/*
 * Exercises the settings page: header, version check, links and its two switches. The version
 * check runs three times: held by the backend so its overlay can be seen, answered as already
 * latest, and against a configured patch release whose notes must show as an optional update. The
 * release and the update state are reset in finally so later tests see the default. Links are
 * checked through the next started activity, and the switches are found by walking the view tree.
 */
package com.lorvoro.nook_client.me

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.help.HelpAndCustomerActivity
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.me.Ui.nextStarted
import com.lorvoro.nook_client.me.Ui.shown
import com.lorvoro.nook_client.page.profile.UserProfileActivity
import com.lorvoro.nook_client.settings.AboutNookActivity
import com.lorvoro.nook_client.settings.SettingsActivity
import com.lorvoro.nook_client.settings.SettingsPreferences
import com.lorvoro.nook_client.settings.TeenModeActivity
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.ui.components.NookSwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    /**
     * Depth-first in child order, so switches come back in layout order; the destructuring below
     * takes the first as teen mode and the second as personalisation.
     */
    private fun switches(view: View): List<NookSwitchView> = when (view) {
        is NookSwitchView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { switches(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun settingsRowsSwitchesAndVersionCheck() {
        Session.login(app, "13800000921")
        val settings = Ui.open(SettingsActivity::class.java).get()
        Screen.waitUntil { shown("用户0921") && shown(UserSessionManager.getNookNumber(app)!!) }

        // Version check: the overlay while it runs (its spinner never lets the looper idle), then
        // "latest"; a patch release is an optional update.
        val version = app.getString(R.string.settings_item_version_update)
        val checking = app.getString(R.string.version_checking)
        // While answers are held the check cannot finish, so the overlay stays up; the answer is
        // released when the block returns.
        NookBackend.holdingAnswers {
            AnimatedScreen.tap(version)
            AnimatedScreen.runUntil { shown(checking) }
        }
        AnimatedScreen.runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.settings_toast_version_latest) }
        Screen.idle()
        // The overlay must be gone once the check has answered.
        assertFalse(shown(checking))
        val updates = InAppUpdateManager.getInstance(app)
        // A release one patch above the default 1.0.0, with these notes; the page must offer it
        // and not force it.
        NookBackend.configureAndroidRelease("1.0.1", "修复了一些问题")
        try {
            AnimatedScreen.tap(version)
            AnimatedScreen.runUntil { shown("修复了一些问题") }
            assertEquals(false, updates.uiState.value?.isForceUpdate)
        } finally {
            NookBackend.configureAndroidRelease("1.0.0")
            // dismissUpdate clears the update state held by the shared manager instance, so it
            // does not carry into later code.
            updates.dismissUpdate()
        }
        Screen.idle()

        // Links.
        Screen.click(app.getString(R.string.settings_item_about_nook))
        // nextStarted takes the start off the queue, so each link is checked against only its own
        // click.
        assertEquals(AboutNookActivity::class.java.name, nextStarted())
        Screen.click(app.getString(R.string.settings_item_user_server))
        assertEquals(HelpAndCustomerActivity::class.java.name, nextStarted())
        Screen.click("用户0921")
        assertEquals(UserProfileActivity::class.java.name, nextStarted())

        // Switches: teen mode stays off until its page answers OK; personalisation is stored.
        val (teen, personal) = switches(settings.window.decorView)
        // The click requests TeenModeActivity for a result rather than flipping the switch itself.
        teen.performClick()
        Screen.idle()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(TeenModeActivity::class.java.name, request.component?.className)
        assertFalse(teen.isChecked())
        // Feeding RESULT_OK back to the settings page is what turns the switch on.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null)
        Screen.idle()
        assertTrue(teen.isChecked())
        personal.performClick()
        Screen.idle()
        // After one click both the stored preference and the switch read off.
        assertFalse(SettingsPreferences.isPersonalizedEnabled(app) || personal.isChecked())
    }
}
