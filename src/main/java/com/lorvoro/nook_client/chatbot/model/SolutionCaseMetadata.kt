/*
 * Describes a solution case's scene, decisions, summary and title, all defaulting empty.
 */
package com.lorvoro.nook_client.chatbot.model

data class SolutionCaseMetadata(
    val sceneCategory: String = "",
    val specificDecision: List<String> = emptyList(),
    val summary: String = "",
    val title: String = ""
)
