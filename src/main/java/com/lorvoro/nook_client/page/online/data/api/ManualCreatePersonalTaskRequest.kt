package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 手动创建个人任务请求
 */
data class ManualCreatePersonalTaskRequest(
    @SerializedName("taskTitle")
    val taskTitle: String,
    @SerializedName("taskDate")
    val taskDate: String,
    /** 预估耗时描述，可为 null */
    @SerializedName("estimatedDuration")
    val estimatedDuration: String? = null,
    /** 提醒时间，可为 null */
    @SerializedName("reminderAt")
    val reminderAt: String? = null
)
