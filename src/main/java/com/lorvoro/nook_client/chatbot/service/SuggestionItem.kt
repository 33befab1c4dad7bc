package com.lorvoro.nook_client.chatbot.service

/**
 * 候选提示词数据模型
 */
data class SuggestionItem(
    val id: Long = 0,
    val contextId: String = "",
    val messageId: String = "",
    val requestId: String = "",
    val icon: String = "",
    val content: String = "",     // 候选提示词文本
    val isValid: Boolean = true,
    val isUsed: Boolean = false,  // 是否已被使用
    val createdAt: String = ""
)
