/*
 * Forwards each collected DecisionCardFavoriteEvent to the model's
 * updateStrategyCardStateByCardId, passing the event's card id and favorited flag unchanged.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.DecisionCardFavoriteEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DecisionCardFavoriteCollector<T>(private val model: ChatViewModel) :
    FlowCollector<DecisionCardFavoriteEvent> {
    override suspend fun emit(value: DecisionCardFavoriteEvent) {
        model.updateStrategyCardStateByCardId(value.cardId, value.isFavorited)
    }
}
