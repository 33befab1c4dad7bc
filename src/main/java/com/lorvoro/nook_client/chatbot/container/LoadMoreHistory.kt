package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class LoadMoreHistory(private val viewModel: ChatViewModel) : () -> Unit {
    /**
     * Takes no arguments. Each invocation asks the view model for more history.
     */
    override fun invoke() = viewModel.loadMoreHistory()
}
