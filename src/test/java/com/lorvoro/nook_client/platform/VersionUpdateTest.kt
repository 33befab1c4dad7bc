/*
 * Exercises the update check and the in-app update against an installed 1.0.0. decide sets the
 * release the backend announces, runs checkVersionOnStartup and turns whichever callback fires
 * into a string, so versionDecisions reads as a table of outcomes. The dialog test signs in, marks
 * onboarding done and consents before opening MainActivity with frames paused, then silences 1.0.3
 * with the cancel button. The download test starts an optional update, plays the DownloadManager's
 * part by hand, and expects the file to be refused and deleted. The @After step resets the
 * announced release, the ignored versions, the update manager and the paused choreographer.
 */
package com.lorvoro.nook_client.platform

import android.app.DownloadManager
import android.content.Context
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.system.update.InAppUpdatePhase
import com.lorvoro.nook_client.system.update.UpdateFailureKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionUpdateTest {
    /**
     * A getter, so each use fetches the current test's application rather than one captured when
     * the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NookApplication

    @After
    fun backToTheInstalledRelease() {
        // Unpauses even when a test failed before its own resume step ran.
        ShadowChoreographer.setPaused(false)
        NookBackend.configureAndroidRelease("1.0.0")
        VersionService.getInstance(app).clearIgnoredVersions()
        InAppUpdateManager.getInstance(app).dismissUpdate()
    }

    /** The decision for each announced release (installed: 1.0.0). */
    private fun decide(version: String, inReview: List<String> = emptyList()): String {
        NookBackend.configureAndroidRelease(version, inReview = inReview)
        var decision: String? = null
        VersionService.getInstance(app).checkVersionOnStartup(
            onForceUpdate = { decision = "force ${it.version}" },
            onOptionalUpdate = { decision = "optional ${it.version}" },
            onNoUpdate = { decision = "none" },
            onError = { decision = "error" },
            onInReview = { decision = "in review ${it.version}" },
        )
        // Any of the five callbacks ends the wait, including onError, so a failed check shows up
        // as the string "error" rather than as an endless wait.
        Screen.waitUntil { decision != null }
        return decision!!
    }

    @Test
    fun versionDecisions() {
        assertEquals("none", decide("1.0.0"))
        // A patch step from 1.0.0 to 1.0.3 is expected to be optional, while the minor and major
        // steps, 1.1.0 and 2.0.0, are expected to be forced.
        assertEquals("optional 1.0.3", decide("1.0.3"))
        assertEquals("force 1.1.0", decide("1.1.0"))
        assertEquals("force 2.0.0", decide("2.0.0"))
        // The same 2.0.0, when listed as in review, is expected to go to onInReview instead of
        // forcing an update.
        assertEquals("in review 2.0.0", decide("2.0.0", inReview = listOf("2.0.0")))
        VersionService.getInstance(app).ignoreVersion("1.0.3")
        // Once 1.0.3 is ignored, the same announcement gives none.
        assertEquals("none", decide("1.0.3"))
        VersionService.getInstance(app).ignoreVersion("1.1.0")
        assertEquals("force 1.1.0", decide("1.1.0")) // a forced update cannot be ignored
    }

    @Test
    fun optionalUpdateDialogOnMainCanBeSilencedForThisVersion() {
        NookBackend.configureAndroidRelease("1.0.3", updateContent = "修复了若干问题", apk = ByteArray(2048) { it.toByte() })
        Session.login(app, "13900006666")
        OnboardingDraftRepository.setCompleted(app, UserSessionManager.getUserId(app))
        app.savePrivacyAgreementStatus()
        var continued = false
        // onForceUpdate is left empty because with 1.0.3 announced as optional only onContinue is
        // expected to run.
        app.continueAppInitializationAfterPrivacyAgreed(onForceUpdate = {}, onContinue = { continued = true })
        Screen.waitUntil { continued }

        // The home page animates for ever: frames run only as the clock advances.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitLaidOut { Screen.texts().any { it.contains("修复了若干问题") } }
        // The cancel button is found through its string resource, so the test follows the label in
        // whatever locale the resources resolve to.
        Screen.click(app.getString(com.lorvoro.nook_client.R.string.version_update_cancel))
        assertTrue(VersionService.getInstance(app).isVersionIgnored("1.0.3"))
        waitLaidOut { Screen.texts().none { it.contains("修复了若干问题") } }
    }

    /** The download goes through the system's DownloadManager; a file that is not this app signed with its certificate is refused, never installed. */
    @Test
    fun downloadOfAForeignPackageIsRefused() {
        // The bytes 0 to 255 repeated are not a package signed as this app, and the refusal below
        // depends on that.
        NookBackend.configureAndroidRelease("1.0.3", apk = ByteArray(2048) { it.toByte() })
        var offered: com.lorvoro.nook_client.system.data.model.PlatformVersion? = null
        // Only onOptionalUpdate keeps its argument, which is the PlatformVersion later handed to
        // activateUpdate.
        VersionService.getInstance(app).checkVersionOnStartup(onForceUpdate = {}, onOptionalUpdate = { offered = it }, onNoUpdate = {}, onError = {})
        Screen.waitUntil { offered != null }
        val manager = InAppUpdateManager.getInstance(app)
        manager.activateUpdate(offered!!, isForceUpdate = false)
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The primary action is what enqueues the download request that is read back at index 0.
        manager.onPrimaryAction(activity)

        // The system's download service: it stores the file where the request asked and reports success.
        val system = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(system.getRequest(0))
        assertTrue(request.uri.toString().endsWith("/download/nook-1.0.3.apk"))
        // Downloading is expected as soon as the request is enqueued, before any file has been
        // written.
        assertTrue(manager.uiState.value!!.phase is InAppUpdatePhase.Downloading)
        val apk = File(request.destination.path!!)
        // The test writes the bytes served at the request URI to the requested destination itself,
        // because Robolectric's DownloadManager shadow only records requests.
        apk.writeBytes(java.net.URL(request.uri.toString()).readBytes())
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        Screen.waitUntil { manager.uiState.value!!.phase is InAppUpdatePhase.Failed }
        // The refusal is reported with the Download failure kind.
        assertEquals(UpdateFailureKind.Download, (manager.uiState.value!!.phase as InAppUpdatePhase.Failed).kind)
        // The refused file must be deleted from its destination, not left behind.
        assertFalse(apk.exists())
    }
}
