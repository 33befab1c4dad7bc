/*
 * Holds a parsed result payload; every field is nullable and defaults to null when absent.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.google.gson.annotations.SerializedName

data class SmtiRawResultDto(
    val iconUrl: String? = null,
    val typeCode: String? = null,
    val typeName: String? = null,
    val dimensionScores: SmtiDimensionScoresDto? = null,
    val heroCaption: String? = null,
    val progressBars: List<SmtiProgressBarDto>? = null,
    @SerializedName(value = "personalityTags", alternate = ["tags"])
    val personalityTags: List<String>? = null,
    val analysis: String? = null
)
