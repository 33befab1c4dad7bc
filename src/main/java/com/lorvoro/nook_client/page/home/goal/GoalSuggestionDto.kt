package com.lorvoro.nook_client.page.home.goal

/**
 * 명언/건의사항(Advice) 응답 DTO.
 */
data class GoalSuggestionDto(
    val id: Long,
    val contextId: String?,
    val messageId: String?,
    val requestId: String?,
    val icon: String?,
    val content: String?,
    val isValid: Boolean,
    val isUsed: Boolean,
    val createdAt: String?
)
