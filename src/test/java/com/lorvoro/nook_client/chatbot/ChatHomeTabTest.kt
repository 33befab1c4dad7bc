/*
 * Checks that MainActivity, opened with homeSelectedTab 1, hosts a working chat: once the socket
 * has a context id, a sent message gets its reply.
 */
package com.lorvoro.nook_client.chatbot

import android.content.Intent
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The home NOOK tab hosts the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatHomeTabTest {
    @Test
    fun nookTabSendsAndShowsTheReply() {
        signInOnline("13800138231")
        Robolectric.buildActivity(MainActivity::class.java, Intent(chatApp, MainActivity::class.java).putExtra("homeSelectedTab", 1)).setup()
        // Sending is only tried after the socket has a context id, the same wait openChatbot makes
        // for the chat page.
        Screen.waitUntil(20_000) { chatApp.wsClient.contextId != null }
        Nodes.type("今天做什么")
        tap("Send")
        Screen.waitUntil(20_000) { bubbleTexts().any { it.startsWith("收到：今天做什么") } }
    }
}
