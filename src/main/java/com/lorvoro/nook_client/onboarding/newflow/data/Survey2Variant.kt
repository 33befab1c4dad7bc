package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * 二问（题目 + 选项 + 底部输入引导）
 */
data class Survey2Variant(
    @SerializedName("titleChoice") val titleChoice: String,
    @SerializedName("titleFree") val titleFree: String,
    @SerializedName("options") val options: List<Q2Option>,
    @SerializedName("freeInputEntry") val freeInputEntry: String,
    @SerializedName("freeInputPlaceholder") val freeInputPlaceholder: String,
)
