/*
 * Submission body; userAnswerStep defaults to an empty string when omitted.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SubmitQuestionnaireRequest(
    val questionnaireId: Long,
    val userAnswerStep: String = "",
    val userAnswer: String
)
