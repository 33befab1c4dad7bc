/*
 * Holds a ChatViewModel and acts as a (SuggestionCard) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnSuggestionClicked(private val viewModel: ChatViewModel) : (SuggestionCard) -> Unit {
    /**
     * Forwards the card as is on every call.
     */
    override fun invoke(card: SuggestionCard) = viewModel.onSuggestionClicked(card)
}
