/*
 * Holds a ChatViewModel and acts as a (ChatMessage, List<Int>) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnDecisionCardMultiSend(private val viewModel: ChatViewModel) :
    (ChatMessage, List<Int>) -> Unit {
    /**
     * Both arguments go through unchanged, and an empty indices list is passed on as is.
     */
    override fun invoke(message: ChatMessage, indices: List<Int>) =
        viewModel.onDecisionCardMultiSend(message, indices)
}
