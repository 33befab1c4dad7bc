package com.lorvoro.nook_client.square

/**
 * 帖子列表加载结果
 */
data class PostsByRealmResultKt(
    val posts: List<CommunityPostItemKt>,
    val hasMore: Boolean
)
