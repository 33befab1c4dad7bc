package com.lorvoro.nook_client.login

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.Keyboard
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.login.ui.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The login tests' shared steps. */
internal fun text(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

internal fun shows(s: String) = Screen.texts().any { it.contains(s) }

/** Opens the login page, types [phone], asks for a code and agrees in the dialog. */
internal fun requestCode(phone: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    Screen.idle()
    Keyboard.type(phone)
    Screen.click(text(R.string.login_button_get_code))
    Screen.click(text(R.string.login_agreement_dialog_confirm))
    Screen.waitUntil { shows(text(R.string.verifycode_sms_sent_to, "+86 $phone")) }
    return login
}
