package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * Q2 选项（纯文本）。
 */
data class Q2Option(
    @SerializedName("id")   val id: String,
    @SerializedName("text") val text: String
)
