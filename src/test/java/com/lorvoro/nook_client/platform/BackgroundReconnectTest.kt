package com.lorvoro.nook_client.platform

import android.app.Activity
import androidx.startup.InitializationProvider
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** In a class of its own: an earlier test's client in the same JVM would connect on this sign-in too. */
@RunWith(RobolectricTestRunner::class)
class BackgroundReconnectTest {
    /** Back after more than 30 s in the background, the app takes its socket for stale and opens a new one. */
    @Test
    fun foregroundAfterALongBackgroundReconnects() {
        val app = RuntimeEnvironment.getApplication() as NookApplication
        Robolectric.setupContentProvider(InitializationProvider::class.java) // a device starts it with the process
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        Session.login(app, "13900001112")
        val userId = NookBackend.userByPhone("13900001112")!!.userId
        Screen.waitUntil { app.wsClient.isConnected }
        val first = NookBackend.wsConnections().single { it.userId == userId }.id

        screen.pause().stop()
        Screen.idle(1_000) // the process counts as in the background 700 ms after its last activity stops
        Thread.sleep(31_000)
        screen.start().resume()
        Screen.waitUntil { NookBackend.wsConnections().filter { it.userId == userId && it.open }.map { it.id }.let { it.size == 1 && it[0] != first } }
        Screen.waitUntil { app.wsClient.isConnected }
        Thread.sleep(5_000) // a dropped socket would be replaced 3 to 4 s later
        check(app.wsClient.isConnected && NookBackend.wsConnections().count { it.userId == userId } == 2) { NookBackend.wsConnections().map { it.id to it.open } }
    }
}
