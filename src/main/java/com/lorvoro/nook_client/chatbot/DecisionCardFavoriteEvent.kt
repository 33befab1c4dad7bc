/*
 * Carries a decision card's id and its new favorited state.
 */
package com.lorvoro.nook_client.chatbot

data class DecisionCardFavoriteEvent(
    val cardId: Long,
    val isFavorited: Boolean
)
