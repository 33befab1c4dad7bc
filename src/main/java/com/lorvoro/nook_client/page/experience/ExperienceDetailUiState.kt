/*
 * Groups every section the case detail screen shows into one immutable value; only the page title
 * has a default, so each section must be supplied.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceDetailUiState(
    val pageTitle: String = "经验内容",
    val profile: ExperienceProfileUiState,
    val externalPressure: LabeledSectionUiState,
    val timeline: ExperienceTimelineUiState,
    val finalChoice: LabeledSectionUiState,
    val coreConsideration: LabeledSectionUiState,
    val actions: ExperienceActionsUiState,
    val result: ExperienceResultUiState,
)
