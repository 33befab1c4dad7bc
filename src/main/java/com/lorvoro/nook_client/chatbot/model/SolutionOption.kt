/*
 * Holds one solution option's display data; every field has an empty, zero or false default, so it
 * can be built without arguments.
 */
package com.lorvoro.nook_client.chatbot.model

/**
 * Each option carries its own list of similar experience cases.
 */
data class SolutionOption(
    val title: String = "",
    val subtitle: String = "",
    val recommendScore: Int = 0,
    val isRecommended: Boolean = false,
    val reasonSectionTitle: String = "",
    val reasons: List<String> = emptyList(),
    val maxRisk: String = "",
    val considerationTitle: String = "",
    val consideration: String = "",
    val cases: List<SolutionExperienceCase> = emptyList()
)
