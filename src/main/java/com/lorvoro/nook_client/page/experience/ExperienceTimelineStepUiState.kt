/*
 * One timeline entry: its text plus a flag marking it highlighted.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceTimelineStepUiState(
    val text: String,
    val isHighlight: Boolean
)
