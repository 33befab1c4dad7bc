package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * Emoji生成响应数据
 */
data class EmojiGenerateData(
    @SerializedName("success")
    val success: Boolean? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("taskId")
    val taskId: String? = null,
    
    @SerializedName("originalImageUrl")
    val originalImageUrl: String? = null,
    
    @SerializedName("generatedImageUrl")
    val generatedImageUrl: String? = null
)
