/*
 * Creates a task by voice. The fake microphone feeds a steady tone, a placeholder of the form
 * "（3.2秒语音）" appears in the title field, and the task saved on the backend must have a title that
 * matches the same pattern.
 */
package com.lorvoro.nook_client.home

import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.stubs.server.HomeBackend
import com.lorvoro.nook_client.host.Microphone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickCreateVoiceTest {
    /**
     * Removes the fake audio source after every test, whether it passed or failed.
     */
    @After
    fun quietMicrophone() = Microphone.quiet()

    @Test
    fun quickCreateByVoice() {
        val phone = "13900000112"
        Microphone.speak()
        // The whole text must match: a number with exactly one decimal, then "秒语音", inside
        // full-width brackets.
        val heard = Regex("（\\d+\\.\\d秒语音）")
        Home.login(phone)
        Home.openMain()
        Home.clickIcon("展开创建菜单")
        Home.click("添加单个任务")
        Home.clickIcon("语音输入")
        Screen.waitUntil(20_000) { Screen.texts().any { heard.matches(it) } } // the words appear in the field as they are heard
        // Tapping the voice icon a second time stops recording before the task is sent.
        Home.clickIcon("语音输入")
        Home.clickIcon("发送")
        Screen.waitUntil { HomeBackend.taskIds(phone).isNotEmpty() }
        val title = HomeBackend.task(HomeBackend.taskIds(phone).single())!!.get("taskTitle").asString
        // The title is passed as the failure message, so a mismatch shows what was actually saved.
        assertTrue(title, heard.matches(title))
    }
}
