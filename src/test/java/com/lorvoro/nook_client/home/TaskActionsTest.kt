/*
 * Exercises the actions on a TASK-tab row: completing through the "AI 帮我" sheet, abandoning with a
 * reason, moving past unfinished tasks to today, and reaching the reminder picker once
 * notifications are allowed. Each test seeds HomeBackend and opens MainActivity on the TASK tab.
 * It then acts through the screen and checks both the backend record and the text that follows.
 */
package com.lorvoro.nook_client.home

import android.Manifest
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import com.lorvoro.nook_client.stubs.server.HomeBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class TaskActionsTest {
    /**
     * Reads the task's status code from the backend; in these tests a completion is recorded as 2
     * and an abandon as 4.
     */
    private fun status(id: Long) = HomeBackend.task(id)!!.get("taskStatus").asInt

    @Test
    fun completeShowsTheSheetThenTheHalfwayRewardAndGrowsEnergy() {
        val phone = "13900000201"
        Home.login(phone)
        // Seeds two tasks for today, so completing one is half of the day's tasks, which the
        // result page announces.
        val first = HomeBackend.addPlanTask(phone, "p3", "ph3", "健身计划", "做20个俯卧撑")
        HomeBackend.addPlanTask(phone, "p3", "ph3", "健身计划", "拉伸10分钟")
        Home.openMain()
        Home.waitText("做20个俯卧撑")
        Touch.tap("AI 帮我")
        Home.click("好的，已完成")
        // Waits for the backend to record the completion before looking for the focus result
        // sheet.
        Screen.waitUntil { status(first) == 2 }
        Home.waitText("你专注了")
        Home.click("查看任务")
        Home.waitText("今日任务已完成一半")
        Home.waitText("0005") // the task's rewards: grow_sport 3 + grow_emotion 2
    }

    @Test
    fun abandonWithReason() {
        val phone = "13900000202"
        Home.login(phone)
        val a = HomeBackend.addPlanTask(phone, "p4", "ph4", "早睡计划", "11点前上床")
        Home.openMain()
        Home.waitText("11点前上床")
        Touch.tap("AI 帮我")
        Home.click("放弃这个任务")
        Home.click("没有时间")
        // The picked reason is stored as the task's comment.
        Screen.waitUntil { status(a) == 4 }
        assertEquals("没有时间", HomeBackend.task(a)!!.get("taskComment").asString)
        Home.waitText("已放弃")

    }

    @Test
    fun movePastUnfinishedTasksToToday() {
        val phone = "13900000203"
        Home.login(phone)
        // Only the task dated two days ago is past and unfinished, so the banner counts 1.
        val old = HomeBackend.addPlanTask(phone, "p6", "ph6", "英语计划", "背30个单词", LocalDate.now().minusDays(2))
        HomeBackend.addPlanTask(phone, "p6", "ph6", "英语计划", "听一段听力")
        Home.openMain()
        Home.waitText("移到今天继续吧 (1)")
        Home.click("移到今天")
        Home.waitText("选择要移到今天的任务")
        assertTrue(Screen.texts().any { it.contains("背30个单词") })
        // The second "移到今天" is the dialog's confirm; the dialog has already selected the past
        // task.
        Home.click("移到今天")
        Screen.waitUntil { HomeBackend.task(old)!!.get("taskDate").asString == LocalDate.now().toString() }
        Home.waitText("背30个单词")
    }

    @Test
    fun allowingNotificationsGoesOnToTheReminderPicker() {
        val phone = "13900000204"
        Home.login(phone)
        HomeBackend.addPlanTask(phone, "p7", "ph7", "阅读计划", "读20页书")
        // The microphone was allowed before, so the TASK tab asks for nothing on its own.
        shadowOf(Home.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Home.openMain()
        Home.waitText("读20页书")
        // Long-pressing the row, found by its "AI 帮我" button, opens that row's menu.
        Touch.longPress("AI 帮我")
        Home.click("设置提醒")
        Home.click("开启通知")
        Home.allowNotifications(main)
        Home.waitText("设置提醒时间")
    }
}
