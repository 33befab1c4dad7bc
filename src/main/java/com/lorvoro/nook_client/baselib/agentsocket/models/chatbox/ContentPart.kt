package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

import com.google.gson.annotations.SerializedName

/**
 * A single part of a message content, holding either text or an image.
 */
data class ContentPart(
    @SerializedName("type") val type: String,
    @SerializedName("text") val text: String? = null,
    @SerializedName("image") val image: ImageData? = null
)
