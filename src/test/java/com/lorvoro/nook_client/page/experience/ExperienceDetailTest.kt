/*
 * Opens one experience case while signed out and checks that the server's refusal reaches a toast
 * and the retry state; it then signs in and retries until the case's fields are rendered.
 */
package com.lorvoro.nook_client.page.experience

import android.content.Intent
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExperienceDetailTest {
    private fun shown(text: String) = Nodes.layout().let { Screen.texts().any { it.contains(text) } }

    @Test
    fun caseLoadsAfterARetry() {
        val app = RuntimeEnvironment.getApplication()
        // Case 101 is passed as a Long extra; the backend serves it only to a signed-in user.
        val intent = Intent(app, ExperienceDetailActivity::class.java).putExtra(ExperienceDetailActivity.EXTRA_CASE_ID, 101L)
        // Signed out the server refuses: a toast with its message and the retry state.
        Robolectric.buildActivity(ExperienceDetailActivity::class.java, intent).setup()
        Nodes.waitUntil { shown("重新加载") }
        assertEquals("未登录或登录已过期", ShadowToast.getTextOfLatestToast())
        Session.login(app, "13800000401")
        // Retry reloads within the same activity, without rebuilding it.
        Screen.click("重新加载")
        Nodes.waitUntil { shown("最终选择: 进大厂") }
        assertTrue(shown("2022年10月") && shown("纠结: 考研 vs 进大厂") && shown("复盘与建议: 不后悔，但会更早规划"))
    }
}
