/*
 * Holds one user's talent profile as read from JSON by Gson: whole-number stats, location and
 * birthday kept as strings, growth scores as doubles, and a list of talent descriptions. Every
 * field is nullable and defaults to null, so a key missing from the JSON leaves that field null.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. talentDesc
 * accepts either key name and is read through SafeTalentDescListDeserializer instead of Gson's own
 * list parsing.
 */
data class TalentInfoModel(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("userId") val userId: Int? = null,
    @SerializedName("hp") val hp: Int? = null,
    @SerializedName("energy") val energy: Int? = null,
    @SerializedName("mind") val mind: Int? = null,
    @SerializedName("emotion") val emotion: Int? = null,
    @SerializedName("lat") val lat: String? = null,
    @SerializedName("lng") val lng: String? = null,
    @SerializedName("birthday") val birthday: String? = null,
    @SerializedName("growWealth") val growWealth: Double? = null,
    @SerializedName("growEmotion") val growEmotion: Double? = null,
    @SerializedName("growSocial") val growSocial: Double? = null,
    @SerializedName("growArt") val growArt: Double? = null,
    @SerializedName("growDiet") val growDiet: Double? = null,
    @SerializedName("growSport") val growSport: Double? = null,
    @SerializedName("growTotal") val growTotal: Double? = null,
    @JsonAdapter(SafeTalentDescListDeserializer::class)
    @SerializedName(value = "talent_desc", alternate = ["talentDesc"])
    val talentDesc: List<TalentDescItem>? = null
)
