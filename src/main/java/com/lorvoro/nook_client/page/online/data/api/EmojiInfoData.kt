package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 小表情信息：单条数据
 */
data class EmojiInfoData(
    @SerializedName("remainingCount")
    val remainingCount: Int? = null,

    @SerializedName("newUserRemainingCount")
    val newUserRemainingCount: Int? = null,
    
    @SerializedName("isGenerating")
    val isGenerating: Boolean? = null,
    
    @SerializedName("taskId")
    val taskId: String? = null,
    
    @SerializedName("generationStatus")
    val generationStatus: Int? = null,
    
    @SerializedName("generationStartTime")
    val generationStartTime: Long? = null,
    
    @SerializedName("generationEndTime")
    val generationEndTime: Long? = null,
    
    @SerializedName("originalImageUrl")
    val originalImageUrl: String? = null,
    
    @SerializedName("generatedImageUrl")
    val generatedImageUrl: String? = null,
    
    @SerializedName("failureReason")
    val failureReason: String? = null
)
