/*
 * Immutable pair of a questionnaire's Long id and its result text.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class QuestionnaireFavoriteCreateRequest(
    val questionnaireId: Long,
    val result: String
)
