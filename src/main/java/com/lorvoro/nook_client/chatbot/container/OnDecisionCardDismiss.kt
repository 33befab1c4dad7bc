/*
 * Holds a ChatViewModel and acts as a (ChatMessage) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnDecisionCardDismiss(private val viewModel: ChatViewModel) :
    (ChatMessage) -> Unit {
    /**
     * Passes the message straight through, with no checks here.
     */
    override fun invoke(message: ChatMessage) = viewModel.onDecisionCardDismiss(message)
}
