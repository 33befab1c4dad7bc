/*
 * Opens the goal-plan screen on its own and waits for the server's suggestions. It then shuffles
 * them with "换一换", picks one and checks the intent handed to MainActivity. That intent must carry
 * tab 1, the picked text for the composer and the plan type "sug", and the goal screen must finish
 * itself.
 */
package com.lorvoro.nook_client.home

import android.content.Intent
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import com.lorvoro.nook_client.page.energy.EnergyActivity
import com.lorvoro.nook_client.page.home.goal.GoalPlanActivity
import com.lorvoro.nook_client.page.home.taskdetail.TaskDetailActivity
import com.lorvoro.nook_client.stubs.server.HomeBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs first in its own JVM: ARouter's hand-off works only in the first test of a JVM on this host. */
@RunWith(RobolectricTestRunner::class)
class GoalPlanTest {
    @Test
    fun goalPlanShowsServerSuggestionsAndHandsThePickedOneToNook() {
        Home.login("13900000301")
        val controller = Robolectric.buildActivity(GoalPlanActivity::class.java).setup()
        val goal = controller.get()
        Home.waitText("每天早起30分钟")
        Home.settle(1_000) // taps within 800 ms of the screen's start are throttled
        Home.click("换一换")
        Home.click("学会做十道家常菜")
        // The next activity can start off the main thread, so this polls up to 3 s for it.
        // runCatching swallows a timeout, which leaves the assertions below to report what was
        // started; nextStartedActivity then consumes that start.
        val next = Screen.run { shadowOf(Home.app).let { runCatching { waitUntil(3_000) { it.peekNextStartedActivity() != null } }; it.nextStartedActivity } }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Tab 1 is the tab NookMenuTest opens for the NOOK menu. The default of -1 makes a missing
        // extra fail the check.
        assertEquals(1, next.getIntExtra("homeSelectedTab", -1))
        assertEquals("学会做十道家常菜", next.getStringExtra("nookComposerText"))
        assertEquals("sug", next.getStringExtra("nookPlanType"))
        assertTrue(goal.isFinishing)
        controller.pause().stop().destroy()
    }
}
