/*
 * Holds one post as an immutable value: text, author, like and comment counts, posting-time
 * string, and nullable realm, task, phase and media fields, with mediaType defaulting to null.
 */
package com.lorvoro.nook_client.square

data class PostDetailKt(
    val id: Long,
    val title: String,
    val content: String,
    val authorId: Long,
    val authorName: String,
    val authorAvatar: String?,
    val likes: Int,
    val comments: Int,
    val realmName: String?,
    val taskId: Long?,
    val taskReward: String?,
    val phaseTitle: String?,
    val postedAt: String,
    val userInfo: CommunityUserInfoKt?,
    val mediaType: Int? = null
)
