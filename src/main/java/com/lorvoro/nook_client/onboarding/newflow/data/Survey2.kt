package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * 第 2 题。
 *
 * @property freeFallbackTitle 自由输入时的输入框标题。
 * @property freeFallbackPlaceholder 对应的 placeholder。
 * @property variants 按 key 区分的 Q2 文案变体。
 */
data class Survey2(
    @SerializedName("freeFallbackTitle")       val freeFallbackTitle: String,
    @SerializedName("freeFallbackPlaceholder") val freeFallbackPlaceholder: String,
    @SerializedName("variants")                val variants: Map<String, Survey2Variant>
)
