/*
 * Checks the TASK tab's today list and its date strip. Today's task shows along with its plan
 * name. Tapping the day two days ahead swaps in that day's task and removes today's.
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

@RunWith(RobolectricTestRunner::class)
class TaskHomeTest {
    @Test
    fun todayListShowsTasksEnergyAndSwitchesDate() {
        val phone = "13900000102"
        Home.login(phone)
        val today = LocalDate.now()
        HomeBackend.addPlanTask(phone, "p2", "ph2", "读书计划", "读20页书", today)
        HomeBackend.addPlanTask(phone, "p2", "ph2", "读书计划", "写读书笔记", today.plusDays(2))
        Home.openMain()
        Home.waitText("读20页书")
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.contains("读书计划") })
        // Finds the date strip's day by its day-of-month label, for example "15" for the 15th.
        Home.click(today.plusDays(2).dayOfMonth.toString())
        Home.waitText("写读书笔记")
        // Switching the date replaces the list rather than adding to it.
        assertFalse(Screen.texts().any { it.contains("读20页书") })
    }

}
