package com.lorvoro.nook_client.page.evaluation.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

// 结果数据
data class QuestionnaireResultDto(
    val personalityType: String,  // 人格类型
    val analysis: String,
    val resultType: String? = null,  // 结果类型
    val rawResult: JsonElement? = null,  // 原始结果保留
    // 问卷类型标识
    @SerializedName(value = "questionnaireType", alternate = ["questionnaire_type"])
    val questionnaireType: String? = null,
    // 收藏标识
    val favorited: Boolean? = null,
    // 收藏记录ID
    @SerializedName(value = "favoriteId", alternate = ["favorite_id"])
    val favoriteId: Long? = null
)
