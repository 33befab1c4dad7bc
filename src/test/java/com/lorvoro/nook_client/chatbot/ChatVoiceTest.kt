/*
 * Checks voice input: with the microphone speaking, holding the mic button shows a
 * recognised-duration text. Releasing it makes the text editable, Confirm sends it, and exactly
 * one dialogue frame carries it. The microphone is quieted after each test.
 */
package com.lorvoro.nook_client.chatbot

import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.AnimatedTouch
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import com.lorvoro.nook_client.host.Microphone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {
    @After
    fun quietMicrophone() = Microphone.quiet()

    @Test
    fun heldMicSendsTheRecognisedWords() {
        Microphone.speak()
        // Matches a whole duration label such as （3.2秒语音）: digits, one decimal, in full-width
        // brackets.
        val heard = Regex("（\\d+\\.\\d秒语音）")
        openChatbot("13800138301")
        Touch.tap("Switch to voice")
        // Held while speaking, until the words show over the page; released, they become editable.
        AnimatedTouch.press("按住说话") { Screen.texts().any { heard.matches(it) } }
        AnimatedScreen.runUntil { "轻触文字区域可编辑" in Screen.texts() }
        AnimatedTouch.tap("Confirm")
        AnimatedScreen.runUntil { bubbleTexts().any { it.startsWith("收到：（") } }
        assertTrue(heard.containsMatchIn(dialoguesSent().single()))
    }
}
