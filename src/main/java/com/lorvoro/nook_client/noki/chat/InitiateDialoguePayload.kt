/*
 * Gson payload for starting a dialogue: message and context ids, a role that defaults to "user",
 * and content parts.
 */
package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

/**
 * Metadata defaults to null, which Gson's default settings leave out of the JSON.
 */
data class InitiateDialoguePayload(
    @SerializedName("messageId") val messageId: String,
    @SerializedName("contextId") val contextId: String,
    @SerializedName("role") val role: String = "user",
    @SerializedName("contentParts") val contentParts: List<ContentPart>,
    @SerializedName("metadata") val metadata: Map<String, String>? = null,
)
