/*
 * Process-wide broadcast of decision-card favorite changes, with no replay, so a subscriber sees
 * only events emitted after it starts collecting.
 */
package com.lorvoro.nook_client.chatbot

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object DecisionCardFavoriteEventBus {
    private val _events = MutableSharedFlow<DecisionCardFavoriteEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<DecisionCardFavoriteEvent> = _events.asSharedFlow()

    fun emit(cardId: Long, isFavorited: Boolean) {
        // tryEmit never suspends: with no subscribers the event is dropped, and once the 4-slot
        // buffer is full behind a slow collector, further events are lost.
        _events.tryEmit(DecisionCardFavoriteEvent(cardId, isFavorited))
    }
}
