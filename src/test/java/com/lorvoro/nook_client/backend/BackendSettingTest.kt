package com.lorvoro.nook_client.backend

import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.debug.EnvManager
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.data.api.LoginApi
import com.lorvoro.nook_client.login.data.model.SendSmsRequest
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own HTTP and WebSocket clients reach the backend stand-in through EnvManager's CUSTOM setting. */
@RunWith(RobolectricTestRunner::class)
class BackendSettingTest {
    @Test
    fun retrofitClientReachesTheStandInThroughTheCustomSetting() = runBlocking {
        assertEquals(EnvManager.Env.CUSTOM, EnvManager.getCurrentEnv())
        assertEquals(NookBackend.apiUrl, HttpRequest.currentBaseUrl())
        val phone = "13900000201"
        assertTrue(HttpRequest.create(LoginApi::class.java).sendSmsCode(SendSmsRequest(phone)).isSuccess)
        assertNotNull(NookBackend.lastSmsCode(phone))
        // Any other environment keeps the app's release address.
        EnvManager.setCurrentEnv(EnvManager.Env.PROD)
        assertEquals("https://service-release.example/", HttpRequest.currentBaseUrl())
    }

    @Test
    fun agentSocketConnectsAfterLoginGetsAContextAndKeepsTheHeartbeat() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        val phone = "13900000202"
        Session.login(app, phone)
        val userId = NookBackend.userByPhone(phone)!!.userId
        // The stand-in accepts only a known session token, so this connection carries it.
        Screen.waitUntil { app.wsClient.isConnected && NookBackend.wsConnections().any { it.userId == userId && it.open } }
        fun mine() = NookBackend.wsConnections().filter { it.userId == userId }

        app.wsClient.requestContextId(userId.toLong())
        Screen.waitUntil { app.wsClient.contextId != null }
        assertTrue(mine().toString(), mine().any { c -> c.sent.any { it.contains(app.wsClient.contextId!!) } })

        // The first ping goes out one interval (30 s) after connecting; the connection stays up.
        Screen.waitUntil(45_000) { mine().any { c -> c.open && c.received.any { it.contains("\"ping\"") } } }
        assertTrue(app.wsClient.isConnected)
        runBlocking { app.wsClient.destroy() } // the client outlives this test's app otherwise
        UserSessionManager.clear(app)
    }
}
