/*
 * Null-tolerant Gson accessors for chat parsing. The scalar readers turn a missing or JSON-null
 * element into an empty string, 0, or null. The object and array lookups return null when the
 * member is absent or holds a different JSON shape.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// ===== Gson 安全扩展（聊天层局部使用） =====

internal fun JsonElement?.asStringOrEmpty(): String =
    if (this == null || isJsonNull) "" else asString

internal fun JsonElement?.asLongOrZero(): Long =
    if (this == null || isJsonNull) 0L else asLong

internal fun JsonElement?.asIntOrZero(): Int =
    if (this == null || isJsonNull) 0 else asInt

/**
 * Unlike asIntOrZero, this keeps an absent value distinguishable from a real 0.
 */
internal fun JsonElement?.asIntOrNull(): Int? =
    if (this == null || isJsonNull) null else asInt

internal fun JsonObject.optJsonObject(memberName: String): JsonObject? =
    get(memberName)?.let { element ->
        when {
            element.isJsonObject -> element.asJsonObject
            else -> null
        }
    }

internal fun JsonObject.optJsonArray(memberName: String): JsonArray? =
    get(memberName)?.let { element ->
        when {
            element.isJsonArray -> element.asJsonArray
            else -> null
        }
    }
