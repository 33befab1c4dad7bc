package com.lorvoro.nook_client.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.host.Touch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-in and the TASK tab, shared by the home tests. */
internal object Home {
    val app get() = RuntimeEnvironment.getApplication()

    fun login(phone: String) = Session.login(app, phone)

    fun openMain(extras: Intent.() -> Unit = { putExtra("homeSelectedTab", 0) }): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).apply(extras))
            .setup().get()
        Screen.idle(500)
        return activity
    }

    fun waitText(text: String) = Screen.waitUntil { Screen.texts().any { it.contains(text) } }

    /** Lets [millis] pass and lays the screen out, as a frame would. */
    fun settle(millis: Long = 500) {
        Screen.idle(millis)
        Touch.layout()
    }

    /** The class of the next activity started (ARouter starts it after its interceptors, off the main thread). */
    fun nextStarted(): String? {
        runCatching { Screen.waitUntil(3_000) { shadowOf(app).peekNextStartedActivity() != null } }
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    /** Allows the notifications that [main] has just asked for, as the system's permission dialog would. */
    fun allowNotifications(main: Activity) {
        Screen.waitUntil { shadowOf(main).lastRequestedPermission != null }
        val ask = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    fun click(label: String) {
        Touch.layout()
        Screen.click(label)
        Touch.layout()
    }

    fun clickIcon(description: String) =
        (Touch.layout().let { Nodes.clickables() }.lastOrNull { it.text.contains(description) } ?: error("no $description: ${Screen.texts()}")).click()
}
