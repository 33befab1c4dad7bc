package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class RefreshHistory(private val viewModel: ChatViewModel) : () -> Unit {
    /**
     * Takes no arguments and forwards the call directly to the view model.
     */
    override fun invoke() = viewModel.refreshHistory()
}
