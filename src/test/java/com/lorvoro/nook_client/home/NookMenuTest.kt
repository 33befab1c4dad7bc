/*
 * Opens MainActivity on tab 1, the NOOK tab, and drives its dropdown with AnimatedScreen. Clearing
 * the context is checked on the stub websocket server by the message this user's connection
 * receives. The report item is checked by the activity it starts.
 */
package com.lorvoro.nook_client.home

import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The NOOK dropdown is a Popup: the looper is run a task at a time while it shows. */
@RunWith(RobolectricTestRunner::class)
class NookMenuTest {
    private fun openMenu() {
        AnimatedScreen.tap("Nook") // the selected NOOK tab toggles its menu
        AnimatedScreen.runUntil { Screen.texts().any { it == "举报" } }
    }

    @Test
    fun dropdownClearsTheContextAndOpensReport() {
        val phone = "13900000111"
        Home.login(phone)
        Home.openMain { putExtra("homeSelectedTab", 1) }
        val userId = NookBackend.userByPhone(phone)!!.userId
        openMenu()
        AnimatedScreen.tap("清空上下文")
        // Passes once any websocket connection belonging to this user has received a message
        // containing "CleanContext".
        AnimatedScreen.runUntil { NookBackend.wsConnections().any { c -> c.userId == userId && c.received.any { "CleanContext" in it } } }
        // The menu closes after the action, so openMenu is called again before the next step.
        AnimatedScreen.runUntil { Screen.texts().none { it == "举报" } }

        openMenu()
        AnimatedScreen.tap("举报")
        AnimatedScreen.runUntil { shadowOf(Home.app).peekNextStartedActivity() != null }
        // ReportActivity is compared by its class name as a string, not by a class reference.
        assertEquals("com.lorvoro.nook_client.report.ReportActivity", shadowOf(Home.app).nextStartedActivity.component?.className)
    }
}
