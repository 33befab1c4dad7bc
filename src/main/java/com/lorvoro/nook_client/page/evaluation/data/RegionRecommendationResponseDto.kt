/*
 * Carries one recommended area with its reason text, both declared non-nullable.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class RegionRecommendationResponseDto(
    val recommendedArea: String,
    val recommendationReason: String
)
