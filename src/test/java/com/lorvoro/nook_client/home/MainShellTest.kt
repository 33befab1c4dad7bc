/*
 * Starts the main shell with a selectedDate extra for tomorrow. It checks that a signed-in user
 * lands on NOOK first, that the "我的" icon starts MyPageActivity, and that the TASK tab then shows
 * tomorrow's task.
 */
package com.lorvoro.nook_client.home

import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.page.profile.MyPageActivity
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import com.lorvoro.nook_client.stubs.server.HomeBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** Runs in its own JVM: ARouter's navigation works only in the first test of a JVM on this host. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @Test
    fun shellOpensNookThenTaskTabOnTheExtraDateAndMeGoesToMine() {
        val phone = "13900000101"
        Home.login(phone)
        val tomorrow = LocalDate.now().plusDays(1)
        HomeBackend.addPlanTask(phone, "p1", "ph1", "跑步计划", "明天的晨跑", tomorrow)
        // This lambda replaces the default extras, so homeSelectedTab is not set and the shell
        // chooses its first tab itself.
        Home.openMain { putExtra("selectedDate", tomorrow.toString()) }
        Home.waitText("明天的晨跑")
        assertFalse(Touch.onScreen("明天的晨跑")) // logged in: NOOK first
        Home.clickIcon("我的")
        assertEquals(MyPageActivity::class.java.name, Home.nextStarted())
        Home.click("任务")
        // Waits 1 s after the tab switch so the task row is laid out in view before onScreen
        // checks it.
        Home.settle(1_000)
        assertTrue(Touch.onScreen("明天的晨跑"))
    }
}
