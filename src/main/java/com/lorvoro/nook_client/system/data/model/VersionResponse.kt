package com.lorvoro.nook_client.system.data.model

import com.google.gson.annotations.SerializedName

/**
 * 版本信息响应
 */
data class VersionResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: String,
    @SerializedName("timestamp")
    val timestamp: Long?,
    @SerializedName("success")
    val success: Boolean?
) {
    /**
     * 判断响应是否成功
     */
    val isSuccess: Boolean
        get() = code == 200 && success == true
}
