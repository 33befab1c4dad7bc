/*
 * Holds pre-formatted profile display values; only isMale and tags are not strings.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceProfileUiState(
    val avatarText: String,
    val ageDisplay: String,
    val isMale: Boolean,
    val tags: List<String>,
    val summary: String
)
