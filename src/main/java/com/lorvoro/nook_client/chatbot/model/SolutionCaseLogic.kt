/*
 * Three text fields of a solution case, each defaulting to empty.
 */
package com.lorvoro.nook_client.chatbot.model

data class SolutionCaseLogic(
    val finalChoice: String = "",
    val coreConsideration: String = "",
    val review: String = ""
)
