package com.lorvoro.nook_client.chatbot.model

/**
 * 子卡片任务项数据
 */
data class TaskRecommendItem(
    val content: String = "",
    val award: String = "",
    val btnText: String = "",
    val jumpUrl: String? = null
)
