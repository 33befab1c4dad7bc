/*
 * Applies favorite events from the shared stream to this screen's state. It skips events this
 * screen emitted itself (matched by reference) and events for another questionnaire; an unfavorite
 * clears both the flag and the record id.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.page.mbti_result.QuestionnaireFavoriteEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteEventCollector(
    private val selfSourceTag: Any,
    private val questionnaireId: Long,
    private val favoritedState: MutableState<Boolean>,
    private val favoriteRecordIdState: MutableState<Long?>
) : FlowCollector<QuestionnaireFavoriteEvent> {

    override suspend fun emit(value: QuestionnaireFavoriteEvent) {
        if (value.sourceTag === selfSourceTag) return
        if (value.questionnaireId != questionnaireId) return

        if (value.isFavorited) {
            favoritedState.value = true

            // A null or non-positive id keeps the previous record id while still marking the item
            // favorited.
            value.favoriteId?.takeIf { it > 0L }?.let {
                favoriteRecordIdState.value = it
            }
        } else {
            favoritedState.value = false
            favoriteRecordIdState.value = null
        }
    }
}
