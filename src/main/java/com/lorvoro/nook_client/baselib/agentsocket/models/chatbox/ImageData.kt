package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

import com.google.gson.annotations.SerializedName

/**
 * The image of an image [ContentPart]: its address.
 */
data class ImageData(
    @SerializedName("url") val url: String
)
