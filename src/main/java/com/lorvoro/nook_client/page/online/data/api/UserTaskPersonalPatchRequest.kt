package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/** PUT user-update/{taskId} 请求体 - 更新任务部分字段 */
data class UserTaskPersonalPatchRequest(
    @SerializedName("reminderAt") val reminderAt: String? = null,
    @SerializedName("taskDate") val taskDate: String? = null,
    @SerializedName("respecifiedAt") val respecifiedAt: String? = null,
    @SerializedName("taskTitle") val taskTitle: String? = null,
    @SerializedName("estimatedDuration") val estimatedDuration: String? = null,
    @SerializedName("taskStatus") val taskStatus: Int? = null
)
