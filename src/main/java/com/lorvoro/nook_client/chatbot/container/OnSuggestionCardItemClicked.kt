/*
 * Holds a ChatViewModel and acts as a (SuggestionCardItem) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnSuggestionCardItemClicked(private val viewModel: ChatViewModel) :
    (SuggestionCardItem) -> Unit {
    /**
     * Passes the clicked item straight through, with no checks here.
     */
    override fun invoke(item: SuggestionCardItem) =
        viewModel.onSuggestionCardItemClicked(item)
}
