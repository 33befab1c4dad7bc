/*
 * Checks the teen-mode PIN screens: entering a four-digit PIN twice and choosing an age turns the
 * mode on, and turning it off needs the stored PIN. Each test signs in first and types through
 * Ui.type, which fills the top text field one character at a time as a keyboard would. Results are
 * read from SettingsPreferences, the latest toast and the activity's result code and finishing
 * state.
 */
package com.lorvoro.nook_client.me

import android.app.Activity
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.settings.SettingsPreferences
import com.lorvoro.nook_client.settings.TeenModeActivity
import com.lorvoro.nook_client.settings.TeenModeCloseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TeenModeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun shown(res: Int) = Screen.texts().any { it.contains(app.getString(res)) }

    @Before
    fun signIn() = Session.login(app, "13800000901")

    @After
    fun close() = Ui.closeAll()

    @Test
    fun turningOnTakesThePinTwiceAndAnAge() {
        val activity = Ui.open(TeenModeActivity::class.java).get()
        Screen.idle(500)
        // The fourth digit completes the first entry and moves to the confirm step.
        Ui.type("1234")
        assertTrue(shown(R.string.teen_mode_set_pwd_confirm_title))
        Ui.type("1234")
        assertTrue(shown(R.string.teen_mode_choose_age_title))
        // The first age range is stored as index 0, as the checks below expect.
        Screen.click(app.getString(R.string.teen_mode_select_age_range1))

        assertEquals("1234", SettingsPreferences.getTeenModePwd(app))
        assertTrue(SettingsPreferences.isTeenModeEnabled(app))
        assertEquals(0, SettingsPreferences.getTeenModeAgeIndex(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun turningOffNeedsTheStoredPin() {
        // Seeds an enabled mode with a known PIN directly in the preferences.
        SettingsPreferences.setTeenModePwd(app, "2468")
        SettingsPreferences.setTeenModeEnabled(app, true)
        val activity = Ui.open(TeenModeCloseActivity::class.java).get()
        Screen.idle(500)
        // A wrong PIN of full length is rejected with a toast and the page stays open.
        Ui.type("1357")
        assertEquals(app.getString(R.string.settings_teen_mode_close_fail), ShadowToast.getTextOfLatestToast())
        // Neither a lone digit nor the wrong PIN remains as text.
        assertFalse(Screen.texts().any { it == "1" || it.contains("1357") }) // the input is cleared
        assertTrue(SettingsPreferences.isTeenModeEnabled(app))
        assertFalse(activity.isFinishing)

        Ui.type("2468")
        assertFalse(SettingsPreferences.isTeenModeEnabled(app))
        // Turning off removes the stored PIN, so it reads back as null.
        assertEquals(null, SettingsPreferences.getTeenModePwd(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pinRules() {
        // A second PIN that differs starts over from the first entry.
        val open = Ui.open(TeenModeActivity::class.java)
        Screen.idle(500)
        Ui.type("12") // too short: nothing happens yet
        assertTrue(shown(R.string.teen_mode_set_pwd_title) && !shown(R.string.teen_mode_set_pwd_confirm_title))
        // 1234 and then 4321: the confirmation differs, so the flow returns to the first entry
        // with a mismatch toast.
        Ui.type("1234")
        Ui.type("4321")
        assertEquals(app.getString(R.string.teen_mode_set_pwd_mismatch), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.string.teen_mode_set_pwd_title) && !shown(R.string.teen_mode_set_pwd_confirm_title))
        assertFalse(SettingsPreferences.isTeenModeEnabled(app))
        // Ended here so the close screen opens alone; Ui.closeAll later ends it again inside
        // runCatching, so a second destroy is tolerated.
        open.pause().stop().destroy()

        // With no stored PIN, closing accepts any four digits.
        val close = Ui.open(TeenModeCloseActivity::class.java).get()
        Screen.idle(500)
        Ui.type("0000")
        // No PIN is stored, so any four digits close the mode with this toast and RESULT_OK.
        assertEquals(app.getString(R.string.teen_mode_pwd_not_found_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(close).resultCode)
    }
}
