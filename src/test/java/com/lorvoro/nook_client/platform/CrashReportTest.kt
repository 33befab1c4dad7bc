package com.lorvoro.nook_client.platform

import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.bugly.BuglyService
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun buglyStartsWithConsentAndTakesTheSignedInUser() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        BuglyService.putUserData("before_start", "x")
        assertTrue(BuglyService.allUserData.isEmpty()) // a no-op until started

        // A build with its Bugly key; uploads stay on the stand-in (no other host is reached).
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("BUGLY_APPID", "a1b2c3d4e5")
        CrashReport.setServerUrl(NookBackend.apiUrl + "bugly")
        // A new process: the bootstrap has not tried yet (the JVM keeps an earlier test's attempt).
        (Class.forName("com.lorvoro.nook_client.bootstrap.NookBuglyBootstrapKt")
            .getDeclaredField("buglyBootstrapAttempted").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)

        app.savePrivacyAgreementStatus()
        app.continueAppInitializationAfterPrivacyAgreed()
        assertEquals(mapOf("envType" to "prod", "compileMode" to "release"), BuglyService.allUserData)
        assertEquals("a1b2c3d4e5", CrashReport.getAppID())

        Session.login(app, "13900007777")
        val userId = UserSessionManager.getUserId(app).toString()
        Screen.waitUntil { CrashReport.getUserId() == userId }
        // Bugly handles uncaught exceptions by ending the process: the JVM running the next tests keeps it off.
        CrashReport.closeBugly()
    }
}
