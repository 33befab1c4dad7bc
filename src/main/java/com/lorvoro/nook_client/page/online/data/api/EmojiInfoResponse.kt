/*
 * Gson envelope wrapping an EmojiInfoData payload with a status code, message and timestamp.
 */
package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 小表情信息接口响应
 */
data class EmojiInfoResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: EmojiInfoData?,
    @SerializedName("timestamp")
    val timestamp: Long? = null,
    @SerializedName("success")
    val success: Boolean
) {
    /**
     * Requires both code 200 and success true; data may still be null.
     */
    val isSuccess: Boolean
        get() = code == 200 && success
}
