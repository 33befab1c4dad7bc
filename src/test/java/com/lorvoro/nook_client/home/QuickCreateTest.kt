/*
 * Drives the TASK tab's quick-create panel against the stub backend. The first test creates a task
 * by text, dated tomorrow with the 20-minute preset, then edits its title through the long-press
 * menu. The second walks the reminder row through the notification gate and the permission grant
 * to the time picker.
 */
package com.lorvoro.nook_client.home

import android.Manifest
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
class QuickCreateTest {
    @Test
    fun quickCreateByTextThenEditThroughLongPress() {
        val phone = "13900000103"
        Home.login(phone)
        Home.openMain()
        Home.clickIcon("展开创建菜单")
        Home.click("添加单个任务")
        // Types into the top text field, which is the panel's title input here.
        Nodes.type("游泳半小时")
        Home.click("明天")
        Home.clickIcon("设置预计时长")
        Home.click("20分钟")
        Home.clickIcon("发送")
        // The task is created asynchronously, so this waits for it; single() also fails if more
        // than one task was made.
        Screen.waitUntil { HomeBackend.taskIds(phone).isNotEmpty() }
        val id = HomeBackend.taskIds(phone).single()
        // The duration can arrive after the task exists, so this waits until the field is present,
        // not JSON null, and reads "20min".
        Screen.waitUntil { HomeBackend.task(id)!!.get("estimatedDuration")?.takeIf { !it.isJsonNull }?.asString == "20min" }
        assertEquals(LocalDate.now().plusDays(1).toString(), HomeBackend.task(id)!!.get("taskDate").asString)
        // The input panel holds the title too; the list row is the one with its "AI 帮我" button.
        Screen.waitUntil { Screen.texts().let { "游泳半小时" in it && "AI 帮我" in it } }

        Touch.longPress("AI 帮我")
        Home.click("编辑任务")
        Screen.waitUntil { Screen.texts().any { it == "游泳半小时" } }
        // Replaces the whole title instead of appending to it.
        Nodes.type("游泳一小时")
        Home.clickIcon("发送")
        Screen.waitUntil { HomeBackend.task(id)!!.get("taskTitle").asString == "游泳一小时" }
        Home.waitText("游泳一小时")
    }

    @Test
    fun allowingNotificationsOpensTheReminderPicker() {
        Home.login("13900000104")
        // Allowing the microphone up front means the only permission request that follows is the
        // one for notifications.
        shadowOf(Home.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Home.openMain()
        Home.clickIcon("展开创建菜单")
        Home.click("添加单个任务")
        Home.clickIcon("设置提醒")
        Home.click("取消") // the gate closes and the reminder row stays
        Home.clickIcon("选择提醒时间")
        Home.click("开启通知")
        // Answers that request as granted, which carries the flow on to the reminder time picker.
        Home.allowNotifications(main)
        Home.waitText("确定") // the time picker's confirm
    }
}
