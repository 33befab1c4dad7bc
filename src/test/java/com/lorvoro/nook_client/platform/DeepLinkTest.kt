/*
 * Follows deep links from the jump activity to their target. A cold-start link is forwarded to
 * SplashActivity as a bundle extra. MainActivity, started after sign-in and onboarding, then
 * routes it to task detail and clears the pending link. DeepLinkParser is checked on each accepted
 * link form and on rejected ones. PendingDeepLinkManager is checked on expiry and on keeping a
 * link that needs login. Started intents are read from the application's shadow in the order they
 * were started.
 */
package com.lorvoro.nook_client.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.deeplink.DeepLinkJumpActivity
import com.lorvoro.nook_client.deeplink.DeepLinkParser
import com.lorvoro.nook_client.deeplink.DeepLinkRouter
import com.lorvoro.nook_client.deeplink.MainActivityLiveTracker
import com.lorvoro.nook_client.deeplink.PendingDeepLinkManager
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NookApplication

    @Test
    fun linkGoesThroughSplashAndOpensTheTaskAfterLoginAndOnboarding() {
        MainActivityLiveTracker.markDead() // a cold start: no MainActivity in this process yet
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("nookapp://open/task/details/42"))
        val jump = Robolectric.buildActivity(DeepLinkJumpActivity::class.java, view).setup().get()
        // The jump activity must hand the link on and finish at once.
        assertTrue(jump.isFinishing)
        val toSplash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, toSplash.component?.className)
        assertNotNull(toSplash.getBundleExtra("extra_deeplink_request"))

        Session.login(app, "13900004444")
        // Marking onboarding complete for this user lets MainActivity go on to the link instead of
        // onboarding.
        OnboardingDraftRepository.setCompleted(app, UserSessionManager.getUserId(app))
        // putExtras copies every extra of the splash intent, the deep-link bundle included, as if
        // splash had forwarded it.
        val main = Intent(app, MainActivity::class.java).putExtras(toSplash)
        Robolectric.buildActivity(MainActivity::class.java, main).create()
        val next = shadowOf(app).nextStartedActivity
        assertEquals("com.lorvoro.nook_client.page.home.taskdetail.TaskDetailActivity", next.component?.className)
        assertEquals("42", next.getStringExtra("taskId"))
        // The routed link is consumed, so nothing is left pending.
        assertNull(PendingDeepLinkManager.peek(app))
    }

    @Test
    fun parserReadsEachForm() {
        // Wraps the parser so that each case reads as a link plus an optional referrer.
        fun parse(link: String, referrer: String? = null) = DeepLinkParser.parse(Uri.parse(link), referrer)

        val payload = parse("nookapp://open?payload=" + Uri.encode("""{"action":"open_task_detail","taskId":"7","requireLogin":false}"""))!!
        assertEquals("open_task_detail" to mapOf("taskId" to "7"), payload.action to payload.params)
        assertTrue(payload.requireLogin) // a payload cannot drop the login a task needs
        // The payload is decoded once, so a '+' in it stays a '+'.
        assertEquals("1+1", parse("nookapp://open?payload=" + Uri.encode("""{"action":"open_task_detail","taskId":"1+1"}"""))!!.params["taskId"])

        // An https link on this host with an /app/open/ path is accepted. The path id and the type
        // query become questionnaireId and questionnaireType, and this referrer maps the entry to
        // wechat.
        val eval = parse("https://links.example/app/open/evaluation/options/16?type=2", "android-app://com.tencent.mm")!!
        assertEquals(mapOf("questionnaireId" to "16", "questionnaireType" to "2"), eval.params)
        assertEquals("wechat", eval.entry)

        val tab = parse("nookapp://open/main?tab=3")!!
        // The main-tab link carries its tab from the query and needs no login.
        assertEquals(Triple("open_main_tab", "3", false), Triple(tab.action, tab.params["tab"], tab.requireLogin))
        assertEquals("open_chatbot", parse("nookapp://open/chatbot")!!.action)
        // An unknown path gives null, as does the same path shape on another host.
        assertNull(parse("nookapp://open/unknown/x"))
        assertNull(parse("https://evil.example/app/open/main"))
    }

    @Test
    fun pendingLinkExpiresAfterFiveMinutesAndWaitsForLogin() {
        val link = DeepLinkParser.parse(Uri.parse("nookapp://open/chatbot"))!!
        // 301 s is past the 300 000 ms limit, so peek returns null. 290 s is within it.
        PendingDeepLinkManager.put(app, link.copy(receivedAtMillis = System.currentTimeMillis() - 301_000))
        assertNull(PendingDeepLinkManager.peek(app))

        PendingDeepLinkManager.put(app, link.copy(receivedAtMillis = System.currentTimeMillis() - 290_000))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // consumeIfAny reports that it handled the link. With no sign-in in this test, it opens
        // login instead of the chatbot.
        assertTrue(DeepLinkRouter.consumeIfAny(host))
        assertEquals("com.lorvoro.nook_client.login.ui.LoginActivity", shadowOf(app).nextStartedActivity.component?.className)
        assertNotNull(PendingDeepLinkManager.peek(app)) // kept for after the login
    }
}
