package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * Single task item nested within a personal task phase.
 */
data class PersonalTaskItem(
    @SerializedName("taskId")
    val taskId: Long,
    @SerializedName("taskTitle")
    val taskTitle: String? = null,
    @SerializedName("taskDesc")
    val taskDesc: String?,
    @SerializedName("taskBenefits")
    val taskBenefits: String?,
    @SerializedName("taskReward")
    val taskReward: String?,
    @SerializedName("taskStatus")
    val taskStatus: Int,
    @SerializedName("estimatedDuration")
    val estimatedDuration: String? = null,
    @SerializedName("reminderAt")
    val reminderAt: String? = null
)
