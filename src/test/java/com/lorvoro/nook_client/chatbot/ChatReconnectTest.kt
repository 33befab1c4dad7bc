package com.lorvoro.nook_client.chatbot

import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.stubs.server.ChatBackend
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatReconnectTest {
    @Test
    fun conversationGoesOnAfterTheSocketDrops() {
        val phone = "13800138221"
        openChatbot(phone)
        Nodes.type("第一句")
        ChatBackend.holdReplies = true // the socket drops while the reply is still streaming
        tap("Send")
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到") } }
        val context = chatApp.wsClient.contextId!!
        val user = NookBackend.userByPhone(phone)!!.userId
        assertEquals(1, NookBackend.dropWsConnections(user))
        // While the socket is down, the agent finishes a message in this context.
        ChatBackend.addHistory(context, "assistant", "断线时写完的提醒")
        ChatBackend.holdReplies = false
        // The app reconnects on its own and picks up what was said meanwhile; the talk goes on.
        Screen.waitUntil(40_000) { bubbleTexts().any { it.contains("断线时写完的提醒") } }
        Nodes.type("第二句")
        tap("Send")
        Screen.waitUntil(20_000) { bubbleTexts().any { it.startsWith("收到：第二句") } }
        assertEquals(context, chatApp.wsClient.contextId)
    }
}
