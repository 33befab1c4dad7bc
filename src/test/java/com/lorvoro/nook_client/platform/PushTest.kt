/*
 * Sends one push message through the app end to end. First the Umeng app key and message secret go
 * into the package's manifest metadata, and the registrar's static AtomicBoolean is reset by
 * reflection, so that the consent path that follows tries registration again. After sign-in, the
 * Nook number from the session is the alias the message goes to. The test checks the shown
 * notification's text and the activity a tap starts, then expects delivery to that alias to return
 * false once the session is cleared.
 */
package com.lorvoro.nook_client.platform

import android.app.NotificationManager
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.splash.SplashActivity
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

/** Push through the stand-in push service: registration, the alias of the Nook number, a message shown and tapped. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun pushReachesTheSignedInUsersDeviceAndOpensTheApp() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        // A build with its Umeng keys; a new process whose push bootstrap has not run yet.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("UMENG_APPKEY", "5f0000000000000000000000")
            putString("UMENG_MESSAGE_SECRET", "0123456789abcdef0123456789abcdef")
        }
        (Class.forName("com.lorvoro.nook_client.bootstrap.NookUmengPushRegistrarKt")
            .getDeclaredField("umengPushRegistrationAttempted").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        app.savePrivacyAgreementStatus()
        app.continueAppInitializationAfterPrivacyAgreed()
        // The push agent having a message handler is what the test takes as the sign that push
        // setup has run.
        Screen.waitUntil { PushAgent.getInstance(app).messageHandler != null }

        Session.login(app, "13900008888")
        val nookNumber = UserSessionManager.getNookNumber(app)!!
        val msg = UMessage(JSONObject("""{"msg_id":"m-1","display_type":"notification","body":{"title":"Nook","text":"今天的任务已更新","after_open":"go_app"}}"""))
        // Delivery is repeated inside waitUntil because the alias may not be bound right after
        // login; after sign-out a single false call is asserted instead.
        Screen.waitUntil { PushAgent.deliverToAlias("nook", nookNumber, msg) }
        Screen.idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // single() also fails if the message produced more or fewer than one notification.
        assertEquals("今天的任务已更新", shown.single().extras.getString("android.text"))

        PushAgent.clickNotification(msg)
        // With after_open set to go_app, the tap is expected to start SplashActivity, the app's
        // entry screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        UserSessionManager.clear(app) // signing out unbinds the alias
        assertFalse(PushAgent.deliverToAlias("nook", nookNumber, msg))
    }
}
