package com.lorvoro.nook_client.chatbot.model

/**
 * 时间轴卡片内的奖励
 */
data class TimelineReward(
    val amount: Int = 0,
    val type: String = ""
)
