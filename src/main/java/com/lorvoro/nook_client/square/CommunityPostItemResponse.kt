/*
 * Describes the JSON shape of a community post for Gson, with each SerializedName key spelled
 * exactly like its property and the author nested as a CommunityUserInfoResponse.
 */
package com.lorvoro.nook_client.square

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a Kotlin default: every other field is either nullable or a count that starts at
 * zero. postedAt is nullable here but required in CommunityPostItemKt, so conversion needs a
 * fallback for it.
 */
data class CommunityPostItemResponse(
    @SerializedName("id")
    val id: Long,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("content")
    val content: String? = null,

    @SerializedName("userId")
    val userId: Long? = null,

    @SerializedName("cover")
    val cover: String? = null,

    @SerializedName("rate")
    val rate: Int? = null,

    @SerializedName("likeCount")
    val likeCount: Int = 0,

    @SerializedName("comments")
    val comments: Int = 0,

    @SerializedName("realmId")
    val realmId: Long? = null,

    @SerializedName("realmName")
    val realmName: String? = null,

    @SerializedName("taskId")
    val taskId: Long? = null,

    @SerializedName("taskReward")
    val taskReward: String? = null,

    @SerializedName("phaseTitle")
    val phaseTitle: String? = null,

    @SerializedName("taskContent")
    val taskContent: String? = null,

    @SerializedName("postedAt")
    val postedAt: String? = null,

    @SerializedName("mediaType")
    val mediaType: Int? = null,

    @SerializedName("userInfo")
    val userInfo: CommunityUserInfoResponse? = null
)
