/*
 * Payload describing one questionnaire's favorite-state change.
 */
package com.lorvoro.nook_client.page.mbti_result

data class QuestionnaireFavoriteEvent(
    val questionnaireId: Long,
    val favoriteId: Long?,
    val isFavorited: Boolean,
    val sourceTag: Any? = null
)
