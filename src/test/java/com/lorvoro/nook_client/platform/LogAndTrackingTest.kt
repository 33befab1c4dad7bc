/*
 * Checks the log file and behaviour tracking. Log lines land in a file named by the day. Uploads
 * are limited to one per minute, and the returned URL is cached in shared preferences. Tracked
 * behaviours reach the backend only after privacy consent. Static state kept by the JVM from
 * earlier tests is reset by reflection before the upload timing is checked.
 */
package com.lorvoro.nook_client.platform

import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.NookBackend
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogAndTrackingTest {
    private val app get() = RuntimeEnvironment.getApplication() as NookApplication

    @Test
    fun logLinesGoToTheDailyFileAndUploadOncePerMinute() {
        LogUtil.i("PlatformTest", "marker-line-for-upload")
        val file = LogUtil.getCurrentLogFile()
        // The name is nook- plus today's yyyy-MM-dd date plus .log.
        assertEquals("nook-" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) + ".log", file.name)
        // The test waits because the line may reach the file only after the call returns.
        Screen.waitUntil { LogUtil.readLogTail(file, 8192).contains("marker-line-for-upload") }

        // The socket client's own upload at start (network seen while signed out) finishes first;
        // then the minute is counted from zero, as the JVM keeps an earlier test's upload time.
        Screen.waitUntil { !LogUtil.isUploadInProgress() }
        // Zeroing the static upload time keeps the first call here from falling inside the
        // one-minute limit.
        LogUtil::class.java.getDeclaredField("lastUploadTime").apply { isAccessible = true }.setLong(null, 0L)
        val results = mutableListOf<String?>()
        val callback = object : LogUtil.UploadCallback {
            override fun onSuccess(logUrl: String?, originalFileName: String?, fileSize: Long) { results += logUrl }
            override fun onFailure() { results += "refused" }
        }
        LogUtil.uploadLogFile(callback)
        Screen.waitUntil { results.isNotEmpty() }
        val url = results[0]!!
        // The returned URL is fetched with a plain OkHttp client, and the content must hold the
        // marker line.
        val uploaded = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(uploaded.contains("marker-line-for-upload"))
        // The same URL is cached as last_log_url in the log_upload_cache preferences.
        assertEquals(url, app.getSharedPreferences("log_upload_cache", 0).getString("last_log_url", null))

        // A second call within the minute must end in onFailure, recorded as refused.
        LogUtil.uploadLogFile(callback)
        Screen.waitUntil { results.size == 2 }
        assertEquals("refused", results[1])
    }

    @Test
    fun behaviorsAreSentOnlyAfterConsent() {
        // A new process starts with the tracker as the stored consent says (none yet).
        Tracker.setEnabled(app.hasAgreedPrivacyPolicy())
        Session.login(app, "13900005555")
        val user = NookBackend.userByPhone("13900005555")!!
        // Tracked before consent, this event must not reach the backend even after tracking is
        // enabled.
        Tracker.track("platform_before_consent")

        app.savePrivacyAgreementStatus()
        app.continueAppInitializationAfterPrivacyAgreed()
        Tracker.track("platform_after_consent", mapOf("k" to "v"))
        // Once the later event has arrived, the user's recorded actions are checked for both.
        Screen.waitUntil { NookBackend.behaviors().any { it.body.get("action")?.asString == "platform_after_consent" } }

        // Only this user's behaviours are filtered in, so other tests' events don't count.
        val mine = NookBackend.behaviors().filter { it.userId == user.userId }.map { it.body.get("action").asString }
        assertTrue(mine.toString(), "platform_after_consent" in mine && "platform_before_consent" !in mine)
    }
}
