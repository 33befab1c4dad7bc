package com.lorvoro.nook_client.baselib.agentsocket.models.notification

import com.google.gson.annotations.SerializedName

/**
 * Source user information embedded in a [NotificationMessage].
 *
 * Maps to the `sourceUser` object.
 */
data class SourceUser(
    @SerializedName("userId") val userId: Long,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
