/*
 * App-wide channel: emit pushes favorite changes to current collectors of events without
 * suspending.
 */
package com.lorvoro.nook_client.page.mbti_result

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object QuestionnaireFavoriteEventBus {
    private val _events = MutableSharedFlow<QuestionnaireFavoriteEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<QuestionnaireFavoriteEvent> = _events.asSharedFlow()

    fun emit(questionnaireId: Long, favoriteId: Long?, isFavorited: Boolean, sourceTag: Any? = null) {
        // The tryEmit result is ignored; with no replay, events emitted while nobody collects are
        // lost.
        _events.tryEmit(QuestionnaireFavoriteEvent(questionnaireId, favoriteId, isFavorited, sourceTag))
    }
}
