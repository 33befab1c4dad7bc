package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * Single task item within a past incomplete task group
 */
data class PastIncompleteTaskItem(
    @SerializedName("task_id")
    val taskId: Long,
    @SerializedName("plan_id")
    val planId: String? = null,
    @SerializedName("phase_id")
    val phaseId: String? = null,
    @SerializedName("phase_title")
    val phaseTitle: String? = null,
    @SerializedName("task_title")
    val taskTitle: String? = null,
    @SerializedName("task_date")
    val taskDate: String? = null,
    @SerializedName("respecified_at")
    val respecifiedAt: String? = null,
    @SerializedName("execution_at")
    val executionAt: String? = null,
    @SerializedName("reminder_at")
    val reminderAt: String? = null,
    @SerializedName("task_status")
    val taskStatus: Int = 0,
    @SerializedName("select_status")
    val selectStatus: Int = 0
)
