/*
 * Describes the situation around a case's decision; Gson fills each nullable property, including
 * the options list, from its annotated snake_case key.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

data class CareerDirectionCaseSituationDto(
    @SerializedName("decision_time")
    val decisionTime: String?,
    @SerializedName("stage")
    val stage: String?,
    @SerializedName("options")
    val options: List<String>?,
    @SerializedName("external_pressure")
    val externalPressure: String?,
)
