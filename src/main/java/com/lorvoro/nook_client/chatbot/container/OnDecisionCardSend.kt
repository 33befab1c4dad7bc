/*
 * Holds a ChatViewModel and acts as a (ChatMessage, Int) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnDecisionCardSend(private val viewModel: ChatViewModel) :
    (ChatMessage, Int) -> Unit {
    /**
     * The index is forwarded without any range check here.
     */
    override fun invoke(message: ChatMessage, index: Int) =
        viewModel.onDecisionCardSend(message, index)
}
