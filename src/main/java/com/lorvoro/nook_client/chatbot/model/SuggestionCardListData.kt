package com.lorvoro.nook_client.chatbot.model

/**
 * 推荐的建议列表。
 */
data class SuggestionCardListData(
    val items: List<SuggestionCardItem> = emptyList()
)
