package com.lorvoro.nook_client.chatbot.model

/**
 * 推荐建议项。
 */
data class SuggestionCardItem(
    val content: String = "",
    val jumpUrl: String? = null
)
