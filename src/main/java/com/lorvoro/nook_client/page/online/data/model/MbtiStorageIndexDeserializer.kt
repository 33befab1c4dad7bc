/*
 * Gson deserializer that turns a stored MBTI field into its 1-based index. Numbers and numeric
 * strings in 0..16 pass through unchanged. A type name such as "intp" matches without regard to
 * case, giving 2. Anything else yields null.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** 兼容数字 0–16 或 MBTI 类型字符串；无效则返回 null */
class MbtiStorageIndexDeserializer : JsonDeserializer<Int?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): Int? {
        if (json == null || json.isJsonNull) return null
        if (!json.isJsonPrimitive) return null
        val prim = json.asJsonPrimitive
        return when {
            prim.isNumber -> {
                // Fractional numbers are truncated, so 3.9 reads as 3, and 0 stays 0 rather than
                // becoming null.
                val n = prim.asDouble.toInt()
                if (n in 0..16) n else null
            }
            prim.isString -> {
                val raw = prim.asString.trim()
                if (raw.isEmpty()) return null
                raw.toIntOrNull()?.takeIf { it in 0..16 }?.let { return it }
                val idx = MbtiProfileConstants.ORDERED_TYPES.indexOfFirst { it.equals(raw, true) }
                if (idx >= 0) idx + 1 else null
            }
            else -> null
        }
    }
}
