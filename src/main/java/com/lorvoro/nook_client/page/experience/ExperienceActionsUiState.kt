/*
 * Holds the ordered list of step texts for the experience actions.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceActionsUiState(
    val steps: List<String>
)
