package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

/**
 * 用户信息模型
 * 
 * @param id 用户 ID（字符串类型，用于唯一标识）
 * @param nickname 昵称
 * @param avatar 头像 URL
 * @param nookNumber Nook 号
 */
data class UserInfo(
    @SerializedName("id")
    val id: String?,
    
    @SerializedName("nickname")
    val nickname: String?,
    
    @SerializedName("avatar")
    val avatar: String?,
    
    @SerializedName("nookNumber")
    val nookNumber: String? = null
)
