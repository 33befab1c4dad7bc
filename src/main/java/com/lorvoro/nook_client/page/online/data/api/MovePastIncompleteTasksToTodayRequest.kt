package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 将历史未完成任务移到今天 — 请求体
 */
data class MovePastIncompleteTasksToTodayRequest(
    @SerializedName("taskIds")
    val taskIds: List<Long>,
)
