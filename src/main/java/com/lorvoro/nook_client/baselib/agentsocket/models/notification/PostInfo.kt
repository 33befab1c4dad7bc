package com.lorvoro.nook_client.baselib.agentsocket.models.notification

import com.google.gson.annotations.SerializedName

/**
 * Post information embedded in a [NotificationMessage].
 */
data class PostInfo(
    @SerializedName("postId") val postId: Long,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("title") val title: String? = null
)
