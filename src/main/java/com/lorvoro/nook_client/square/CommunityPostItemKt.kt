/*
 * Holds one community post as an immutable value, with its realm, task, phase and author details
 * kept beside the post's own text, cover and counts.
 */
package com.lorvoro.nook_client.square

/**
 * Unlike CommunityPostItemResponse, likeCount, comments and postedAt are non-null here, so any
 * code building this from a response must supply values for them; only mediaType has a default.
 */
data class CommunityPostItemKt(
    val id: Long,
    val title: String?,
    val content: String?,
    val userId: Long?,
    val cover: String?,
    val rate: Int?,
    val likeCount: Int,
    val comments: Int,
    val realmId: Long?,
    val realmName: String?,
    val taskId: Long?,
    val taskReward: String?,
    val phaseTitle: String?,
    val taskContent: String?,
    val userInfo: com.lorvoro.nook_client.square.CommunityUserInfoKt?,
    val postedAt: String,
    val mediaType: Int? = null
)
