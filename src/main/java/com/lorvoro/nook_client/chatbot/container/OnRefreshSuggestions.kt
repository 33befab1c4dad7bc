package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnRefreshSuggestions(private val viewModel: ChatViewModel) : () -> Unit {
    /**
     * Takes no arguments. Refresh behaviour belongs to the view model.
     */
    override fun invoke() = viewModel.onRefreshSuggestions()
}
