/*
 * Checks share outcomes and the WeChat entry page on a device with neither WeChat nor QQ
 * installed. Share keys go into the manifest metadata before consent is saved and initialization
 * continues, and ShareManager must be initialized after that. Three shares run in order in a
 * coroutine on the main dispatcher and append their results. A collector on the IO dispatcher
 * gathers ShareResultEventBus events. WXEntryActivity must then finish on a plain intent. After
 * the main activity is marked dead, a LaunchFromWX request must leave a pending deep link and
 * start the splash.
 */
package com.lorvoro.nook_client.platform

import android.app.Activity
import android.content.Intent
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.deeplink.MainActivityLiveTracker
import com.lorvoro.nook_client.deeplink.PendingDeepLinkManager
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.share.ShareData
import com.lorvoro.nook_client.share.ShareManager
import com.lorvoro.nook_client.share.SharePlatform
import com.lorvoro.nook_client.share.ShareResult
import com.lorvoro.nook_client.share.ShareResultEvent
import com.lorvoro.nook_client.share.ShareResultEventBus
import com.lorvoro.nook_client.splash.SplashActivity
import com.lorvoro.nook_client.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** WeChat and QQ are other apps, absent here: shares report that, and WeChat's launch request is handed on. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun sharesReportTheirOutcomeAndAWeChatMessageOpensItsLink() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        // A build with its share keys in the manifest, after consent.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("WECHAT_APP_ID", "wx1234567890abcdef")
            putString("QQ_APP_ID", "1100000000")
        }
        app.savePrivacyAgreementStatus()
        app.continueAppInitializationAfterPrivacyAgreed()
        assertTrue(ShareManager.isInitialized())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = CopyOnWriteArrayList<ShareResultEvent>()
        // The collector is launched before the shares so that their events are not missed if the
        // bus does not replay past emissions.
        CoroutineScope(Dispatchers.IO).launch { ShareResultEventBus.events.collect { events += it } }
        val results = CopyOnWriteArrayList<ShareResult>()
        // The test thread only reads the CopyOnWriteArrayList while this coroutine appends to it
        // on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val page = ShareData.web("https://links.example/app/open/chatbot", title = "Nook")
            results += ShareManager.share(activity, page, SharePlatform.wechatSession)
            results += ShareManager.share(activity, ShareData.text("hi"), SharePlatform.qq)
            results += ShareManager.share(activity, page, SharePlatform.qzone)
        }
        // Both conditions are needed: three results mean every share call returned, but the event
        // arrives separately through the IO collector.
        Screen.waitUntil { results.size == 3 && events.isNotEmpty() }
        // The list order follows the three share calls. For the equality to hold, Failure must
        // compare equal by its code and message.
        assertEquals(listOf(ShareResult.NotInstalled, ShareResult.Failure(-4, "QQ text unsupported, product pending confirmation"), ShareResult.NotInstalled), results)
        // single() requires that the NotInstalled outcomes for WeChat and Qzone put nothing on the
        // bus, so only the QQ failure does.
        assertEquals(SharePlatform.qq, events.single().platform)

        // A plain intent is not from WeChat: the page just closes.
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).setup().get()
        assertTrue(wx.isFinishing)
        // What WeChat hands over when a message card opens the app.
        MainActivityLiveTracker.markDead()
        wx.onReq(LaunchFromWX.Req().apply { messageExt = "nookapp://open/chatbot" })
        // The messageExt link is expected to map to the action open_chatbot, with entry recording
        // WeChat as its source.
        assertEquals("open_chatbot", PendingDeepLinkManager.peek(app)!!.action)
        assertEquals("wechat", PendingDeepLinkManager.peek(app)!!.entry)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
