/*
 * Feeds raw CHATBOX frames to a ChatboxManager and checks the events it emits and its status. feed
 * wraps the JSON in a WsMessage, hands it to handleMessage, drains the pending events and enables
 * the buffer again. Every call therefore returns the events of one frame, while the manager's
 * contextId and status carry over from frame to frame within a test. JUnit builds a new instance,
 * and so a new manager, for each test.
 */
package com.lorvoro.nook_client.chatbot

import com.google.gson.JsonParser
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxEvent
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxManager
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ChatMessageStatus
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the chat reads the dialogue frames the server streams (ChatboxManager). */
@RunWith(RobolectricTestRunner::class)
class ChatboxDecodingTest {
    private val manager = ChatboxManager({ true }, EventCodec())

    private fun feed(json: String): List<ChatboxEvent> {
        manager.handleMessage(WsMessage("CHATBOX", JsonParser.parseString(json).asJsonObject))
        return manager.drainPendingMessages().also { manager.enablePendingBuffer() }
    }

    @Test
    fun dialogueFramesBecomeEvents() {
        // agentSendData as a JSON string: its own type wins.
        val init = feed("""{"cmd":"InitiateDialogue","type":"x","agentSendData":"{\"type\":\"init\",\"messageId\":\"s1\",\"contextId\":\"c-1-a\",\"clientMessageId\":\"m1\"}"}""")
        // One init frame yields three events, with MessageStart numbered 1; the outer type "x" is
        // ignored.
        assertEquals(listOf(ChatboxEvent.Init("s1", "c-1-a", "m1"), ChatboxEvent.MessageCreated("s1", "c-1-a", "m1"), ChatboxEvent.MessageStart(1, "s1")), init)
        assertEquals("c-1-a", manager.contextId)
        // A chunk with thinking is thinking, not content.
        assertEquals(listOf(ChatboxEvent.ThinkingDelta("hm", 1)), feed("""{"cmd":"InitiateDialogue","type":"chunk","thinking":"hm","content":"x"}"""))
        // Content chunks carry the same number 1 and the reply's messageId.
        assertEquals(listOf(ChatboxEvent.MessageDelta("Hi", 1, "r1")), feed("""{"cmd":"InitiateDialogue","type":"chunk","content":"Hi","messageId":"r1"}"""))
        assertEquals(ChatMessageStatus.Streaming, manager.status.value)
        // The full message joins its text parts and keeps the card metadata.
        val done = feed("""{"cmd":"InitiateDialogue","type":"message","message":{"messageId":"r1","contentParts":[{"type":"text","text":"He"},{"type":"image","image":{"url":"u"}},{"type":"text","text":"llo"}],"metadata":{"cardType":10}}}""")
        val received = done[0] as ChatboxEvent.MessageReceived
        // The text parts He and llo join to Hello, and the image part adds nothing; cardType 10
        // comes from the metadata.
        assertEquals("Hello" to 10, received.text to received.metadata!!.get("cardType").asInt)
        assertEquals(ChatboxEvent.MessageEnd(1, "r1"), done[1])
        // Status returns to Normal after the full message.
        assertEquals(ChatMessageStatus.Normal, manager.status.value)
    }

    @Test
    fun errorsAndPushedCards() {
        // The message is read from error.error.
        assertEquals(listOf(ChatboxEvent.Error("timeout")), feed("""{"cmd":"InitiateDialogue","type":"error","error":{"error":"timeout"}}"""))
        assertEquals(ChatMessageStatus.Failed, manager.status.value)
        // With no error object, the text falls back to Unknown error.
        assertEquals(listOf(ChatboxEvent.Error("Unknown error")), feed("""{"cmd":"InitiateDialogue","type":"error"}"""))
        // A pushed card becomes one CardMessage whose cardData is kept as JSON text.
        val card = feed("""{"cmd":"PushCardMessage","cardData":{"cardType":6,"messageId":"k9","data":{}}}""").single() as ChatboxEvent.CardMessage
        assertEquals("k9", card.messageId)
        assertEquals(6, JsonParser.parseString(card.cardData).asJsonObject.get("cardType").asInt)
        // An unknown type yields no events.
        assertEquals(emptyList<ChatboxEvent>(), feed("""{"cmd":"InitiateDialogue","type":"nonsense"}"""))
    }
}
