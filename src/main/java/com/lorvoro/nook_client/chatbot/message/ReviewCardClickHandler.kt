/*
 * Binds a message so a review card's no-argument click forwards the whole message to the callback.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class ReviewCardClickHandler(
    private val onReviewCardClick: (ChatMessage) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onReviewCardClick(message)
    }
}
