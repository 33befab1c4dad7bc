package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * 个人中心任务详情数据模型
 */
data class UserTaskPersonalDetail(
    @SerializedName("id") val id: Long,
    @SerializedName("planId") val planId: String? = null,
    @SerializedName("phaseId") val phaseId: String? = null,
    @SerializedName("phaseTitle") val phaseTitle: String? = null,
    @SerializedName("phaseStart") val phaseStart: String? = null,
    @SerializedName("phaseEnd") val phaseEnd: String? = null,
    @SerializedName("userId") val userId: Long? = null,
    @SerializedName("taskTitle") val taskTitle: String? = null,
    @SerializedName("taskDesc") val taskDesc: String? = null,
    @SerializedName("taskDate") val taskDate: String? = null,
    @SerializedName("reminderAt") val reminderAt: String? = null,
    @SerializedName("taskReward") val taskReward: String? = null,
    @SerializedName("taskBenefits") val taskBenefits: String? = null,
    @SerializedName("taskStatus") val taskStatus: Int = 0,
    @SerializedName("taskComment") val taskComment: String? = null,
    @SerializedName("taskCommentImg") val taskCommentImg: String? = null,
    @SerializedName("estimatedDuration") val estimatedDuration: String? = null,
    @SerializedName("taskBreakdown") val taskBreakdown: String? = null,
    @SerializedName("resourceTitle") val resourceTitle: String? = null,
    @SerializedName("resourcePic") val resourcePic: String? = null,
    @SerializedName("resourceUrl") val resourceUrl: String? = null,
    @SerializedName("precautions") val precautions: String? = null,
    @SerializedName("deleteFlag") val deleteFlag: Int? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null,
    @SerializedName("isFavorited") val isFavorited: Boolean = false,
    @SerializedName("isPosted") val isPosted: Boolean = false
)
