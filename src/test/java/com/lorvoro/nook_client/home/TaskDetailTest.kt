/*
 * Opens TaskDetailActivity directly from an intent and runs one task through it. The description
 * loads from the backend, and favouriting and completing are checked on the stub record. A feeling
 * typed after completion must be saved as the task comment.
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
class TaskDetailTest {
    @Test
    fun taskDetailLoadsFavouritesCompletesAndWritesFeeling() {
        val phone = "13900000302"
        Home.login(phone)
        val id = HomeBackend.addPlanTask(phone, "p7", "ph7", "冥想计划", "冥想10分钟", desc = "找个安静的地方")
        // The task id is passed as a String extra, not a Long.
        val page = Robolectric.buildActivity(TaskDetailActivity::class.java, Intent(Home.app, TaskDetailActivity::class.java).putExtra("taskId", id.toString())).setup()
        Home.waitText("找个安静的地方")
        Home.clickIcon("收藏")
        Screen.waitUntil { HomeBackend.task(id)!!.get("isFavorited").asBoolean }
        Home.click("完成任务")
        Screen.waitUntil { HomeBackend.task(id)!!.get("taskStatus").asInt == 2 }
        Home.waitText("你专注了")
        Home.click("查看任务")
        // After completion, the page reports that the reward has already been claimed.
        Home.waitText("已完成 · 奖励已领取")
        Home.click("记录感受")
        Home.waitText("记录一下完成任务时的感受")
        Nodes.type("很放松")
        Touch.layout()
        // The send button has neither text nor a description, so it is picked as the last
        // clickable with empty text, the top one on screen.
        Nodes.clickables().last { it.text.isEmpty() }.click()
        // taskComment can be JSON null until the feeling is saved, so this checks for null before
        // reading it as a string.
        Screen.waitUntil { HomeBackend.task(id)!!.get("taskComment")?.takeIf { !it.isJsonNull }?.asString == "很放松" }
        page.pause().stop().destroy()
    }
}
