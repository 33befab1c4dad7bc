package com.lorvoro.nook_client.me

import android.content.ClipboardManager
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.me.Ui.shown
import com.lorvoro.nook_client.settings.AboutNookActivity
import com.lorvoro.nook_client.settings.AlgorithmAnnouncementActivity
import com.lorvoro.nook_client.stubs.server.NookBackend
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

/** About Nook and the algorithm notice (a class of its own: a signed-in test's socket uploads the log, which starts the upload interval). */
@RunWith(RobolectricTestRunner::class)
class AboutNookTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    private fun clickedUrl(label: String): String? {
        Screen.click(label)
        return shadowOf(app).nextStartedActivity?.getStringExtra("url")
    }

    @Test
    fun aboutLinksHiddenLogUploadAndAlgorithmNotice() {
        Ui.open(AboutNookActivity::class.java)
        Screen.idle(500)
        assertEquals("https://vendor.example/user-agreement.html", clickedUrl(app.getString(R.string.login_agreement_link_user)))
        assertEquals("https://vendor.example/privacy.html", clickedUrl(app.getString(R.string.login_agreement_link_privacy)))
        Screen.click(app.getString(R.string.about_nook_record_info))
        assertEquals(AlgorithmAnnouncementActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        // Ten taps on the page unlock the log upload; the upload gives a link to copy.
        val upload = app.getString(R.string.about_nook_upload_log_title)
        repeat(9) { Screen.click(app.getString(R.string.about_nook_title)) }
        assertFalse(shown(upload))
        Screen.click(app.getString(R.string.about_nook_title))
        assertEquals(app.getString(R.string.about_nook_upload_log_toast_enabled), ShadowToast.getTextOfLatestToast())
        // The app uploads the log itself when its socket connects; the user's upload waits out that interval.
        Screen.waitUntil(70_000) { LogUtil.getUploadCooldownSeconds() == 0 && !LogUtil.isUploadInProgress() }
        AnimatedScreen.tap(upload) // a spinner runs while it uploads
        AnimatedScreen.runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.about_nook_upload_log_success) }
        Screen.idle()
        Screen.click(app.getString(R.string.about_nook_copy_log_title))
        val link = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link, link.startsWith(NookBackend.apiUrl + "logs/"))

        Ui.closeAll()
        Ui.open(AlgorithmAnnouncementActivity::class.java)
        Screen.idle(500)
        assertEquals("https://beian.miit.gov.cn/#/home", clickedUrl(app.getString(R.string.algorithm_announcement_icp_row)))
    }
}
