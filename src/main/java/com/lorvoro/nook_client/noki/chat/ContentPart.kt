/*
 * Gson-mapped content piece: type defaults to "text", text must be given.
 */
package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

data class ContentPart(
    @SerializedName("type") val type: String = "text",
    @SerializedName("text") val text: String,
)
