package com.lorvoro.nook_client.history.data

import com.google.gson.annotations.SerializedName

/** 列表分页内单条日复盘。 */
data class ReviewCardListItemDto(
    @SerializedName("id")
    val id: Long? = null,
    @SerializedName("reviewContent")
    val reviewContent: String? = null,
    @SerializedName("dayOfWeek")
    val dayOfWeek: String? = null,
    @SerializedName("completionPercentage")
    val completionPercentage: Int? = null,
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("createdAt")
    val createdAt: String? = null,
    /** 完成百分比的备选字段，[completionPercentage] 缺失时使用 */
    @SerializedName("yesterdayTaskCompletionPercent")
    val yesterdayTaskCompletionPercent: Int? = null,
    /** 完成百分比的备选字段 */
    @SerializedName("taskCompletionPercent")
    val taskCompletionPercent: Int? = null,
    @SerializedName("completionPercent")
    val completionPercent: Int? = null,
    /** 可选；无则列表摘要用正文首个非空行 */
    @SerializedName("summary")
    val summary: String? = null,
)
