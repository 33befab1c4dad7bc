/*
 * Opens the web page through its ARouter path and checks that the started intent targets
 * WebActivity. It then builds that activity from the same intent and finds its WebView with a
 * depth-first search of the decor view. The route's title must be on screen and the route's URL
 * must be the last one loaded. Then closePage is called by reflection on the JavaScript interface
 * registered as AndroidBridge, as page script would call it, and the activity must be finishing.
 */
package com.lorvoro.nook_client.platform

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.webView.WebActivity
import com.lorvoro.nook_client.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    /**
     * Returns the first WebView in depth-first, child-order search, or null when there is none;
     * the search does not look inside a WebView it has found.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun webRouteLoadsTheUrlAndTheBridgeClosesThePage() {
        val app = RuntimeEnvironment.getApplication()
        ARouter.getInstance().build("/base/web")
            .withString("url", "https://portal.example/user.html")
            .withString("title", "用户协议")
            .navigation(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)

        // The page's loading spinner never stops on the host's WebView (it reports no progress):
        // frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true)
        val page = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        Screen.idle(100)
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.contains("用户协议") })
        val web = webViewIn(page.window.decorView)!!
        assertEquals("https://portal.example/user.html", shadowOf(web).lastLoadedUrl)

        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge")
        // getMethod finds only public methods, so closePage must be public on the bridge object.
        bridge.javaClass.getMethod("closePage").invoke(bridge)
        Screen.idle(100)
        assertTrue(page.isFinishing)
        ShadowChoreographer.setPaused(false)
    }
}
