package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

/**
 * 消息体内容
 */
data class WsMessageContent(
    @SerializedName("content") val content: String? = null, // stored text content
    /** 多模态内容列表 */
    @SerializedName("contentParts") val contentParts: List<ContentPart>? = null
)
