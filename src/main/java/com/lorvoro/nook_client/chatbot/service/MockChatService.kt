/*
 * Fakes the chat backend with fixed delays: one canned reply after a second, and a fake remote URL
 * on attachments after half a second.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MockChatService : ChatService {
    
    /**
     * The messages are ignored, and the delay runs only when the flow is collected, not when this
     * is called.
     */
    override suspend fun sendMessage(messages: List<ChatMessage>): Flow<String> = flow {
        delay(1000)
        emit("This is a mock response from Noki.")
    }

    override suspend fun uploadAttachment(attachment: ChatAttachment): ChatAttachment {
        delay(500)
        // Only remoteUrl changes; every other field of the attachment is copied unchanged.
        return attachment.copy(remoteUrl = "https://mock.url/${attachment.id}")
    }

    override fun cancelGeneration() {
        // No-op
    }
}
