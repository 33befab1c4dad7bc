package com.lorvoro.nook_client.square

/**
 * 社区用户信息。
 */
data class CommunityUserInfoKt(
    val id: Long,
    val nickname: String,
    val avatarUrl: String? = null,
    val isAiAvatar: Boolean = false
)
