package com.lorvoro.nook_client.chatbot.model

import java.util.UUID

/**
 * 引导行动
 *
 * @param id              唯一 ID（UUID）
 * @param label           按钮文案
 * @param mode            行动类型
 * @param prompt          提示文本
 * @param icon            图标标识（可选）
 * @param type            服务端卡片类型
 */
data class GuideAction(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val mode: String = "",
    val prompt: String = "",
    val icon: String? = null,
    val type: String = ""
)
