/*
 * Holds three pre-formatted strings describing an experience's outcome for display.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceResultUiState(
    val elapsed: String,
    val currentStatus: String,
    val retrospective: String
)
