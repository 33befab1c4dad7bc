/*
 * Describes one favorited entry as Gson reads it from JSON: a source type and source id identify
 * it, and it may also carry display text, dates, a task reward and status, a duration, a cover
 * path and questionnaire details. Only sourceType and sourceId are non-null; every other field is
 * nullable and defaults to null.
 */
package com.lorvoro.nook_client.page.favorites.data

import com.google.gson.annotations.SerializedName

/**
 * Each field maps to a JSON key of the same name, and the four questionnaire fields also accept
 * snake_case keys, such as questionnaire_id, through their alternate names.
 */
data class FavoriteContentItem(
    @SerializedName("sourceType") val sourceType: String,
    @SerializedName("sourceId") val sourceId: String,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("dateDisplay") val dateDisplay: String? = null,
    @SerializedName("displayTitle") val displayTitle: String? = null,
    @SerializedName("displayContent") val displayContent: String? = null,
    @SerializedName("displaySubtitle") val displaySubtitle: String? = null,
    @SerializedName("favTitle") val favTitle: String? = null,
    @SerializedName("taskReward") val taskReward: String? = null,
    @SerializedName("taskStatus") val taskStatus: Int? = null,
    @SerializedName("estimatedDuration") val estimatedDuration: String? = null,
    @SerializedName("coverPath") val coverPath: String? = null,
    @SerializedName(value = "questionnaireId", alternate = ["questionnaire_id"]) val questionnaireId: Long? = null,
    @SerializedName(value = "questionnaireType", alternate = ["questionnaire_type"]) val questionnaireType: String? = null,
    @SerializedName(value = "questionnaireTitle", alternate = ["questionnaire_title"]) val questionnaireTitle: String? = null,
    @SerializedName(value = "resultSummary", alternate = ["result_summary"]) val resultSummary: String? = null
)
