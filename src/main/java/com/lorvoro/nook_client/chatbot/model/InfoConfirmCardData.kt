package com.lorvoro.nook_client.chatbot.model

/**
 * 信息确认卡数据
 */
data class InfoConfirmCardData(
    val title: String = "信息确认",
    val items: List<InfoConfirmItem> = emptyList(),
    val isConfirmed: Boolean = false
)
