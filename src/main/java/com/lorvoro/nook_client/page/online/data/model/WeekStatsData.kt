package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * 任务完成率统计返回的 Data 部分
 */
data class WeekStatsData(
    @SerializedName("dailyCompletion")
    val dailyCompletion: List<DailyCompletionItem> = emptyList()
)
