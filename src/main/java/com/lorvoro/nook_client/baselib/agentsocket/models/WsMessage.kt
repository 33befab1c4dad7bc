/*
 * Gson-mapped envelope of one socket message; data stays raw JSON so each handler parses its own
 * fields.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class WsMessage(
    @SerializedName("businessType") val businessType: String,
    @SerializedName("data") val data: JsonObject? = null,
    @SerializedName("timestamp") val timestamp: Long? = null
)
