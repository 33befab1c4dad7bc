package com.lorvoro.nook_client.chatbot.model

/**
 * 信息确认项
 */
data class InfoConfirmItem(
    val label: String = "",
    val value: String = ""
)
