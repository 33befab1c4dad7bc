/*
 * Groups a decision time and stage label with ordered timeline steps.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceTimelineUiState(
    val decisionTime: String,
    val stage: String,
    val steps: List<ExperienceTimelineStepUiState>
)
