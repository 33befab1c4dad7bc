package com.lorvoro.nook_client.chatbot.model

/**
 * 决策卡数据
 */
data class DecisionCardData(
    val options: List<DecisionOption> = emptyList(),
    val multiSelect: Boolean = false
)
