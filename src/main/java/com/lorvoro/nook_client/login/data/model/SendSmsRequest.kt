package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码请求。
 */
data class SendSmsRequest(
    @SerializedName("phone") val phone: String
)
