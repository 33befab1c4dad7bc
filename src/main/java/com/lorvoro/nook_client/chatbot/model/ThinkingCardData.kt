package com.lorvoro.nook_client.chatbot.model

/**
 * 思考卡片数据（控制 UX 和动画状态）
 */
data class ThinkingCardData(
    val status: ThinkingCardStatus = ThinkingCardStatus.Starting,
    val title: String = "",
    val content: String = "",
    val durationSeconds: Int = 0,
    val systemCallCmd: String? = null,
    val isTimelineComplete: Boolean = false,
    val isCollapsed: Boolean = false
)
