package com.lorvoro.nook_client.chatbot.service

/**
 * 卡片类型配置项。
 */
data class GuideTypeItem(
    val type: String = "",
    val mode: String = "",
    val prompt: String = ""
)
