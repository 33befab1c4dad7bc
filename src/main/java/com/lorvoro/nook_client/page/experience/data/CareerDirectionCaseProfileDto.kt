/*
 * Carries a career direction case's profile fields, read by Gson from the annotated snake_case
 * JSON keys.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key absent from the JSON leaves that property null.
 */
data class CareerDirectionCaseProfileDto(
    @SerializedName("gender")
    val gender: String?,
    @SerializedName("current_age")
    val currentAge: Int?,
    @SerializedName("school")
    val school: String?,
    @SerializedName("educational")
    val educational: String?,
    @SerializedName("params")
    val params: List<String>?,
    @SerializedName("family_background")
    val familyBackground: String?,
)
