package com.lorvoro.nook_client.baselib.agentsocket.protocol

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

/**
 * Codec for WsMessage serialization/deserialization.
 *
 * Uses Gson for JSON processing.
 */
class EventCodec(private val gson: Gson = Gson()) {

    companion object {
        private const val TAG = "Codec"
    }

    /**
     * Encode a WsMessage to JSON string.
     *
     * @param message The message to encode
     * @return JSON string
     */
    fun encode(message: WsMessage): String {
        return gson.toJson(message)
    }

    /**
     * Decode a JSON string to WsMessage.
     *
     * @param text The JSON string to decode
     * @return WsMessage if successful, null otherwise
     */
    fun decode(text: String): WsMessage? {
        return try {
            // Gson returns null for empty input rather than throwing. Only JsonSyntaxException
            // becomes null here; other exceptions reach the caller.
            gson.fromJson(text, WsMessage::class.java)
        } catch (e: JsonSyntaxException) {
            Logger.e(TAG, "Decode FAILED: ${e.message}, raw=${text.take(100)}")
            null
        }
    }

    /**
     * Resolve the agentSendData from event data.
     *
     * The data may come in two formats:
     * 1. Plain object: data.type, data.content (fields at same level)
     * 2. Nested string: data.agentSendData = "{\"type\":\"delta\",\"content\":\"...\"}" (JSON string)
     *
     * This method extracts the effective body and its eventType.
     *
     * @param data The event data object
     * @return Pair of (eventType, resolvedBody)
     */
    fun resolveAgentSendData(data: JsonObject): Pair<String?, JsonObject> {
        val agentSendData = data.get("agentSendData")

        // Case 1: agentSendData exists and is a JSON string
        if (agentSendData != null && agentSendData.isJsonPrimitive && agentSendData.asJsonPrimitive.isString) {
            try {
                val jsonStr = agentSendData.asString
                Logger.d(TAG, "agentSendData raw (first 200): ${jsonStr.take(200)}")
                // An empty or non-object string makes this or the next line throw, which lands in
                // the catch below.
                val parsed = gson.fromJson(jsonStr, JsonObject::class.java)
                // The inner "type" wins and the outer data.type is used only when it is absent,
                // e.g. inner {"content":"x"} with outer type "delta" gives "delta".
                val eventType = parsed.get("type")?.asString ?: data.get("type")?.asString
                Logger.d(TAG, "agentSendData resolved: eventType=$eventType, keys=${parsed.keySet()}")
                return eventType to parsed
            } catch (e: Exception) {
                // The fallback body is the outer data, so agentSendData stays an unparsed string
                // inside it.
                Logger.e(TAG, "agentSendData parse FAILED: ${e.message}")
                // Fallback: return data as-is
                return data.get("type")?.asString to data
            }
        }

        // Case 2: No agentSendData, data is the object directly
        val eventType = data.get("type")?.asString
        Logger.d(TAG, "No agentSendData string found, using data directly. keys=${data.keySet()}, eventType=$eventType")
        return eventType to data
    }
}
