package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * 服务端 `data` 字段：
 *   `{"key":"...","prologue":"<JSON 字符串>"}`
 * - key: 消息类型标识。
 * - prologue: 内层是 onboarding_v2 同形状的 JSON 字符串（需要二次 fromJson 解析）。
 */
data class PrologueWrapper(
    @SerializedName("key")      val key: String? = null,
    @SerializedName("prologue") val prologue: String
)
