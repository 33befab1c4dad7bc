package com.lorvoro.nook_client.chatbot.model

/**
 * 每日子卡片数据（每天的标题和任务）
 */
data class TimelineDayData(
    val day: Int = 1,                                    // 天数（如0, 1, 2...）
    val title: String = "",                              // 天的标题（如"14:01 抵达环"）
    val tasks: List<TimelineTaskItem> = emptyList()     // 当天的任务列表
)
