package com.lorvoro.nook_client.baselib.agentsocket.models.notification

import com.google.gson.annotations.SerializedName

/**
 * Comment information embedded in a [NotificationMessage].
 */
data class CommentInfo(
    @SerializedName("commentId") val commentId: Long,
    @SerializedName("content") val content: String? = null
)
