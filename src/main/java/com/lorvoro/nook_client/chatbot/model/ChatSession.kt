package com.lorvoro.nook_client.chatbot.model

/**
 * 聊天会话
 *
 * @param contextId    关联的上下文 ID
 * @param sessionStartTime 会话开始时间戳
 * @param messages     消息列表
 * @param isRead       是否已读
 * @param isGenerating 是否正在生成回复
 */
data class ChatSession(
    val contextId: String = "",
    val sessionStartTime: Long = 0L,
    val messages: List<ChatMessage> = emptyList(),
    val isRead: Boolean = false,
    val isGenerating: Boolean = false,
    val isCompleted: Boolean = false
)
