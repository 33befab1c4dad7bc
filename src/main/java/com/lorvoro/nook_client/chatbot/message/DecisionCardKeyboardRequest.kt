/*
 * Binds a message to the keyboard-request callback, so the card can invoke it with no arguments.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class DecisionCardKeyboardRequest(
    private val onDecisionCardRequestKeyboard: (ChatMessage) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onDecisionCardRequestKeyboard(message)
    }
}
