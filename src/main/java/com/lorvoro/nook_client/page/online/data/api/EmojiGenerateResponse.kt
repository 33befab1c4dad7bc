package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 生成emoji响应
 * 返回格式：
 * {
 *   "code": 200,
 *   "message": "...",
 *   "data": {
 *     "success": true,
 *     "message": "...",
 *     "originalImageUrl": "...",
 *     "generatedImageUrl": "...",
 *     "taskId": "..."
 *   },
 *   "success": true
 * }
 */
data class EmojiGenerateResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: EmojiGenerateData?,
    @SerializedName("success") val success: Boolean
) {
    /**
     * Both must hold: code 200 with success false counts as failure. data can still be null when
     * this is true.
     */
    val isSuccess: Boolean
        get() = code == 200 && success
}
