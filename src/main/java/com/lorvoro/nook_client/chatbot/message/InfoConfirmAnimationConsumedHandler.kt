/*
 * Binds a message so the no-argument call reports only that message's id to the animation-consumed
 * callback.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class InfoConfirmAnimationConsumedHandler(
    private val onInfoConfirmAnimationConsumed: (String) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onInfoConfirmAnimationConsumed(message.id)
    }
}
