package com.lorvoro.nook_client.square

import com.google.gson.annotations.SerializedName

/**
 * 用户信息接口返回的 data 结构，供反序列化使用。
 */
data class CommunityUserInfoResponse(
    @SerializedName("id") val id: Long,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarUrl") val avatarUrl: String? = null
)
