/*
 * Generic Gson envelope; success depends only on code being 200, whatever the message or data.
 */
package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

/**
 * 统一 API 响应格式。code 为 200 时表示成功。
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: T?,
) {
    val isSuccess: Boolean get() = code == 200
}
