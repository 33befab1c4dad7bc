package com.lorvoro.nook_client.login.data.model

/**
 * data 为空或 null 的响应（如发送短信验证码）。
 */
data class EmptyData(val empty: Boolean = true)
