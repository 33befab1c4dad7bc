package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * Q1 选项卡片。
 */
data class Q1Option(
    @SerializedName("id")       val id: String,
    @SerializedName("emoji")    val emoji: String,
    @SerializedName("title")    val title: String,
    @SerializedName("subtitle") val subtitle: String
)
