/*
 * Opens the help screen twice. The first load fetches the config from the server, and the second
 * shows the cached copy without waiting. The feedback button then starts a web page with the
 * form's address and title as extras.
 */
package com.lorvoro.nook_client.page.lists

import com.lorvoro.nook_client.help.HelpAndCustomerActivity
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Test
    fun serverConfigShownThenServedFromTheCacheAndFeedbackOpensTheForm() {
        val app = RuntimeEnvironment.getApplication()
        val first = Robolectric.buildActivity(HelpAndCustomerActivity::class.java).setup()
        Nodes.waitUntil { Screen.texts().any { it.contains("扫码添加客服，获取帮助") } }
        assertTrue(Screen.texts().any { it.contains("help@support.example") })
        first.pause().stop().destroy()

        // Within 10 minutes the cached config is on screen from the first frame.
        Robolectric.buildActivity(HelpAndCustomerActivity::class.java).create().start().resume().visible()
        // Only one idle pass is allowed here, with no waiting, so any text present now must come
        // from the cache.
        Screen.idle()
        assertTrue(Screen.texts().any { it.contains("扫码添加客服，获取帮助") })

        Screen.click("去反馈")
        val web = shadowOf(app).nextStartedActivity
        assertEquals("https://forms.example/feedback", web.getStringExtra("url"))
        assertEquals("意见反馈", web.getStringExtra("title"))
    }
}
