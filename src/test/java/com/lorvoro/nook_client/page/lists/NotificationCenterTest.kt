/*
 * Follows a system notice from the backend's socket push to the notification centre list and the
 * local store, and separately checks how NotificationMessage fills placeholders. The first test
 * connects the app's socket client before opening the screen. It then waits until the backend sees
 * an open connection for this user, since a push sent earlier would reach no one.
 */
package com.lorvoro.nook_client.page.lists

import com.google.gson.JsonObject
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.agentsocket.models.notification.NotificationMessage
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.notification.NotificationCenterActivity
import com.lorvoro.nook_client.notification.SystemPushDao
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {
    @Test
    fun socketNoticeIsStoredShownAndMarkedRead() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        Session.login(app, "13800000601")
        val userId = UserSessionManager.getUserId(app)
        runBlocking { app.wsClient.connectIfNeeded() }
        Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        Nodes.waitUntil { NookBackend.wsConnections().any { it.open && it.userId.toLong() == userId } }

        val notice = JsonObject().apply {
            addProperty("messageId", "m-1")
            // The ${...} placeholders are escaped in Kotlin so the JSON holds them literally, for
            // templateParams to fill.
            addProperty("title", "欢迎你，\${name}")
            addProperty("content", "你的第 \${n} 个任务已生成")
            add("templateParams", JsonObject().apply { addProperty("name", "小明"); addProperty("n", "3") })
        }
        NookBackend.pushToUser(userId.toInt(), "SYSTEM_NOTICE", notice)
        Nodes.waitUntil { Screen.texts().any { it.contains("欢迎你，小明") } }
        Screen.click("欢迎你，小明")
        Nodes.waitUntil {
            // Tapping the notice marks it read in SystemPushDao; page 1 with size 20 must hold
            // exactly this one notice.
            runBlocking { SystemPushDao.systemPushList(userId, 1, 20, "SYSTEM_NOTICE") }.single().readed == 1
        }
        // Reopened, the stored notice is listed again.
        Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        Nodes.waitUntil { Screen.texts().count { it.contains("你的第 3 个任务已生成") } == 2 }
    }

    @Test
    fun templatePlaceholdersAreReplacedLiterallyAndUnknownOnesKept() {
        val m = NotificationMessage(
            title = "\${a}+\${a} \${b}", content = null, templateParams = mapOf("a" to "\$1", "c" to "x"),
        )
        // Each ${a} becomes the literal $1, not a regex group reference; ${b} has no value and
        // stays as written, and the unused c is ignored; null content resolves to an empty string.
        assertEquals("\$1+\$1 \${b}", m.resolvedTitle())
        assertEquals("", m.resolvedContent())
        // Without templateParams, the placeholder stays as written.
        assertEquals("\${a}", NotificationMessage(title = "\${a}").resolvedTitle())
    }
}
