/*
 * Completes a plan task through the TASK tab's "AI 帮我" sheet, then opens the energy page and
 * checks that it shows the energy and dimension the server granted for that task.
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

@RunWith(RobolectricTestRunner::class)
class EnergyTest {
    @Test
    fun energyPageShowsTheServersEnergyAndDimensions() {
        val phone = "13900000303"
        Home.login(phone)
        // The reward JSON grants 12 of grow_sport, so the energy page is expected to show the
        // amount as "0012" under the "运动" dimension.
        val id = HomeBackend.addPlanTask(phone, "p8", "ph8", "运动计划", "跳绳", reward = """[{"type":"grow_sport","amount":12}]""")
        Home.openMain()
        Home.waitText("跳绳")
        Touch.tap("AI 帮我")
        Home.click("好的，已完成")
        // The energy page is built only after the backend has recorded the completion, so the page
        // loads the grown energy.
        Screen.waitUntil { HomeBackend.task(id)!!.get("taskStatus").asInt == 2 }
        val energy = Robolectric.buildActivity(EnergyActivity::class.java).setup()
        Home.waitText("0012")
        Home.waitText("运动")
        // Takes the page through pause, stop and destroy so it does not stay alive past this test.
        energy.pause().stop().destroy()
    }
}
