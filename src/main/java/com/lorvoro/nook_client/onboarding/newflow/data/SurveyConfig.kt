package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * 问卷配置根结构
 */
data class SurveyConfig(
    @SerializedName("version") val version: Int,
    @SerializedName("survey1") val survey1: Survey1,
    @SerializedName("survey2") val survey2: Survey2,
)
