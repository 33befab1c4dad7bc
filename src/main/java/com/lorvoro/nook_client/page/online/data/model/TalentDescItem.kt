/*
 * Holds one talent description entry parsed by Gson; every field is nullable and defaults to null
 * when built in Kotlin.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

data class TalentDescItem(
    @SerializedName("title") val title: String? = null,
    @SerializedName("ratio") val ratio: Double? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("desc") val desc: String? = null
)
