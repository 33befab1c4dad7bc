/*
 * Abstracts the chat backend: streaming replies, uploading attachments and cancelling generation.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import kotlinx.coroutines.flow.Flow

interface ChatService {
    /**
     * Reply text arrives as a Flow of strings.
     */
    suspend fun sendMessage(messages: List<ChatMessage>): Flow<String>
    suspend fun uploadAttachment(attachment: ChatAttachment): ChatAttachment
    fun cancelGeneration()
}
