/*
 * Covers frames the backend pushes over the agent WebSocket to a signed-in user. signedIn logs in
 * by phone and looks up that user's id in NookBackend. It returns only when the client reports a
 * connection and the backend also holds an open connection for that id, so pushes have a socket to
 * reach. One test checks that notification frames reach the notifications flow with a business
 * type and with their placeholders filled from templateParams. The other checks that a successful
 * emoji_generation frame updates the session avatar, the backend profile and, through the birthday
 * saved first, the talent.
 */
package com.lorvoro.nook_client.platform

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.agentsocket.domain.NotificationEvent
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** What the server sends on its own over the agent socket: notifications and emoji results. */
@RunWith(RobolectricTestRunner::class)
class SocketEventsTest {
    /**
     * Parses a JSON string into the Gson JsonObject that pushToUser takes; it throws if the text
     * is not a JSON object.
     */
    private fun frame(json: String) = JsonParser.parseString(json).asJsonObject

    private fun signedIn(phone: String): Pair<NookApplication, Int> {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        Session.login(app, phone)
        val userId = NookBackend.userByPhone(phone)!!.userId
        // Both sides are checked, because the client flag alone could be true before the backend
        // has registered a socket for this user id.
        Screen.waitUntil { app.wsClient.isConnected && NookBackend.wsConnections().any { it.userId == userId && it.open } }
        return app to userId
    }

    @Test
    fun notificationsArriveWithTheirTypeAndResolvedTemplates() {
        val (app, userId) = signedIn("13900002222")
        val got = CopyOnWriteArrayList<NotificationEvent>()
        CoroutineScope(Dispatchers.IO).launch { app.wsClient.notifications.collect { got += it } }
        // Gives the IO collector time to subscribe before the first push; a frame sent earlier
        // could be missed if the flow does not replay.
        Thread.sleep(100)

        // A NOTIFICATION frame with event follow is expected as FOLLOW_USER. One with no event is
        // expected as SYSTEM_NOTICE, and LIKE_POST keeps its frame type, as the assertion on the
        // list shows.
        NookBackend.pushToUser(userId, "NOTIFICATION", frame(
            """{"messageId":"m1","event":"follow","title":"${'$'}{name} 关注了你","templateParams":{"name":"小林"}}"""))
        NookBackend.pushToUser(userId, "NOTIFICATION", frame("""{"messageId":"m2","title":"系统维护"}"""))
        NookBackend.pushToUser(userId, "LIKE_POST", frame(
            """{"messageId":"m3","content":"${'$'}{n} 人赞了你的帖子","templateParams":{"n":"3"}}"""))
        Screen.waitUntil { got.size == 3 }

        assertEquals(listOf("FOLLOW_USER", "SYSTEM_NOTICE", "LIKE_POST"), got.map { it.businessType })
        // The name placeholder in the title is replaced by templateParams.name. The ${'$'} in the
        // source only writes a literal dollar sign inside a Kotlin raw string.
        assertEquals("小林 关注了你", got[0].message.resolvedTitle())
        assertEquals("3 人赞了你的帖子", got[2].message.resolvedContent())
    }

    @Test
    fun emojiResultUpdatesTheProfileTheSessionAndTheTalent() {
        val (app, userId) = signedIn("13900003333")
        val talent = HttpRequest.create(TalentApi::class.java)
        // The birthday is saved before the emoji frames, so the talent rebuilt after success is
        // expected to carry 2000-01-02 with a midnight time.
        runBlocking { HttpRequest.create(ProfileApi::class.java).updateProfile(mapOf("birthday" to "2000-01-02")) }
        val url = "https://cdn.example/emoji/$userId.png"
        // The audit-failure frame comes first, and the avatar check still expects the later
        // success URL, so the failure must not stop the following frame from being applied.
        NookBackend.pushToUser(userId, "emoji_generation", JsonObject().apply { addProperty("status", "original_image_audit_failed") })
        NookBackend.pushToUser(userId, "emoji_generation", JsonObject().apply {
            addProperty("status", "success")
            addProperty("generatedImageUrl", url)
        })

        // The URL contains the user id, so it cannot match an avatar left over from another user.
        Screen.waitUntil { UserSessionManager.getAvatarUrl(app) == url }
        assertEquals(url, NookBackend.userByPhone("13900003333")!!.profile.get("personaImageUrl").asString)
        // The talent is made anew from the updated profile's birth data.
        Screen.waitUntil { runBlocking { talent.getUserTalent() }.data?.birthday == "2000-01-02 00:00:00" }
    }
}
