package com.lorvoro.nook_client.square

/**
 * 今日任务数据项
 */
data class TodayTaskItemKt(
    val taskId: Long,
    val description: String,
    val heat: String? = null
)
