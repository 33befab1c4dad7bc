/*
 * Pairs a required questionnaire id with a required result string as one payload.
 */
package com.lorvoro.nook_client.page.favorites.data

data class CreateQuestionnaireFavoriteRequest(
    val questionnaireId: Long,
    val result: String
)
