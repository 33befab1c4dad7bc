/*
 * Checks the agent socket. The application's wsClient connects on sign-in, sends frames queued
 * while signed out, and closes when the session is cleared. ReconnectManager must follow its
 * backoff schedule and give up, and HeartbeatManager must detect a dead connection. Both managers
 * run on Dispatchers.Main, which Robolectric backs with the main looper. The timing tests
 * therefore advance virtual time with idleFor instead of sleeping.
 */
package com.lorvoro.nook_client.platform

import android.os.Looper
import android.os.SystemClock
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.agentsocket.core.HeartbeatManager
import com.lorvoro.nook_client.baselib.agentsocket.core.ReconnectManager
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgentSocketTest {
    private val phone = "13900001111"

    @Test
    fun connectsOnLoginFlushesQueuedFramesAndClosesOnLogout() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        val ws = app.wsClient
        // With no user signed in, the client must first settle in Disconnected.
        Screen.waitUntil { ws.connectionState.value.phase == ConnectionPhase.Disconnected }
        // Sent while signed out: kept in the offline queue.
        ws.requestContextId(7L)

        Session.login(app, phone)
        val userId = NookBackend.userByPhone(phone)!!.userId
        Screen.waitUntil { ws.isConnected && ws.contextId != null }
        // The stub backend records each connection's received frames. The queued RequestContextId
        // frame must appear on this user's connection, which shows that the offline queue was
        // flushed after connecting.
        assertTrue(NookBackend.wsConnections().any { c -> c.userId == userId && c.received.any { it.contains("RequestContextId") } })

        UserSessionManager.clear(app)
        // Clearing the session must close the connection on the server side, not only in local
        // state.
        Screen.waitUntil { NookBackend.wsConnections().none { it.userId == userId && it.open } }
        assertEquals(ConnectionPhase.Disconnected, ws.connectionState.value.phase)
    }

    /** Backoff: 3 s * 2^(n-1) plus up to 1 s of jitter, at most 60 s, 8 tries, then give up; reset starts over. */
    @Test
    fun reconnectBacksOffAndGivesUp() {
        val manager = ReconnectManager(CoroutineScope(Dispatchers.Main))
        val waits = mutableListOf<Long>()
        var gaveUp = -1
        var scheduledAt = SystemClock.uptimeMillis()
        // Each attempt records the gap since the last schedule and schedules again as if it had
        // failed. Attempts therefore chain until the manager gives up.
        manager.onReconnect = {
            waits += SystemClock.uptimeMillis() - scheduledAt
            scheduledAt = SystemClock.uptimeMillis()
            manager.scheduleReconnect() // this attempt failed too
        }
        manager.onGiveUp = { gaveUp = it }
        manager.scheduleReconnect()
        // Ten steps of 61 s cover eight waits of at most 60 s each, with room to spare.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) }

        assertEquals(8, gaveUp)
        assertEquals(8, waits.size)
        waits.forEachIndexed { i, wait ->
            val base = minOf(3_000L shl i, 60_000L)
            assertTrue("attempt ${i + 1} waited $wait", wait in base..minOf(base + 1_000, 60_000))
        }

        // After reset the count starts over, so the next wait is attempt 1's, 3 to 4 s.
        manager.reset()
        waits.clear()
        scheduledAt = SystemClock.uptimeMillis()
        manager.onReconnect = { waits += SystemClock.uptimeMillis() - scheduledAt }
        manager.scheduleReconnect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(waits.single() in 3_000L..4_000L)
    }

    /** A ping every 30 s; three failed sends in a row mean the connection is dead, a success clears the count. */
    @Test
    fun threeMissedPingsMeanDead() {
        // The sends fail twice, succeed once, then fail three times. The success clears the count
        // after two misses, so only the last three in a row mark the connection dead, at the sixth
        // send.
        val results = ArrayDeque(listOf(false, false, true, false, false, false))
        var sent = 0
        val heartbeat = HeartbeatManager(CoroutineScope(Dispatchers.Main), { sent++; results.removeFirst() })
        var deadAfter = -1
        heartbeat.onConnectionDead = { deadAfter = sent }
        heartbeat.start()
        val looper = shadowOf(Looper.getMainLooper())
        // The first ping comes at 30 s, so none has gone at 29 s.
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals(0, sent)
        // By 179 s five pings have gone, at 30 to 150 s, and the count stands at two misses in a
        // row, so the connection is not dead yet.
        looper.idleFor(Duration.ofSeconds(150))
        assertEquals(-1, deadAfter)
        // The sixth ping at 180 s is the third miss in a row.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(6, deadAfter)
        looper.idleFor(Duration.ofSeconds(120))
        // After death no more sends happen; one more would also call removeFirst on the now empty
        // deque.
        assertEquals(6, sent) // stopped once dead
    }
}
