package com.lorvoro.nook_client.chatbot.model

/**
 * 决策选项
 */
data class DecisionOption(
    val label: String = "",
    val content: String = ""
)
