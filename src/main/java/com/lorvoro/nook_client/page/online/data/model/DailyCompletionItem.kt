package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/** 单日完成百分比 */
data class DailyCompletionItem(
    @SerializedName("date") val date: String,
    @SerializedName("completionPercent") val completionPercent: Double
)
