package com.lorvoro.nook_client.chatbot

import android.Manifest
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.AnimatedTouch
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {
    @After
    fun quietMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun heldMicSendsTheRecognisedWords() {
        shadowOf(chatApp).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's microphone: 16 kHz samples delivered in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((i % 40) * 500 - 10_000).toShort()
                return sizeInShorts
            }
        })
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
