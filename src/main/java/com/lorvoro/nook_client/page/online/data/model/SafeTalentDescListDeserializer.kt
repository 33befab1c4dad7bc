package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SafeTalentDescListDeserializer : JsonDeserializer<List<TalentDescItem>?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): List<TalentDescItem>? {
        // Anything other than an array, including JSON null, yields null.
        if (json == null || !json.isJsonArray) {
            return null // key not provided or malformed type (e.g., boolean false, string, etc.), return null
        }
        
        // One bad element discards the whole list.
        return try {
            // The anonymous TypeToken keeps the element type that erasure would drop.
            val listType = object : TypeToken<List<TalentDescItem>>() {}.type
            context.deserialize<List<TalentDescItem>>(json, listType)
        } catch (e: Exception) {
            null // Fallback to null if deserializing array elements also fails
        }
    }
}
