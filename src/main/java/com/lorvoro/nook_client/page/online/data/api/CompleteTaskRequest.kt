package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 完成任务请求体
 * - id: 任务ID（必填）
 * - status: 任务状态，默认 2
 * - taskComment: 任务完成备注（可选）
 */
data class CompleteTaskRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("status") val status: Int = 2,
    @SerializedName("taskComment") val taskComment: String = ""  // 任务完成备注
)
