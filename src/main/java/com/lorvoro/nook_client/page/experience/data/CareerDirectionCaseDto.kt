/*
 * Gson-mapped response payload for a career-direction case; every field is nullable, so any key
 * absent from the JSON arrives as null.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

/**
 * Callers must null-check each nested object and the actions list before reading them.
 */
data class CareerDirectionCaseDto(
    @SerializedName("id") val id: Long?,
    @SerializedName("scene") val scene: String?,
    @SerializedName("metadata") val metadata: CareerDirectionCaseMetadataDto?,
    @SerializedName("profile") val profile: CareerDirectionCaseProfileDto?,
    @SerializedName("situation") val situation: CareerDirectionCaseSituationDto?,
    @SerializedName("logic") val logic: CareerDirectionCaseLogicDto?,
    @SerializedName("actions") val actions: List<String>?,
    @SerializedName("result") val result: CareerDirectionCaseResultDto?
)
