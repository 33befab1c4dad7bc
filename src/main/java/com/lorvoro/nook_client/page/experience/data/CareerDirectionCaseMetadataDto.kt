/*
 * Holds the descriptive fields of a career direction case, which Gson reads from the snake_case
 * JSON keys named in each annotation.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

data class CareerDirectionCaseMetadataDto(
    @SerializedName("scene_category")
    val sceneCategory: String?,
    @SerializedName("specific_decision")
    val specificDecision: List<String>?,
    @SerializedName("summary")
    val summary: String?,
    @SerializedName("title")
    val title: String?,
)
