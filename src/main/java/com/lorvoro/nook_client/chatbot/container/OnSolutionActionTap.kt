package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnSolutionActionTap(private val viewModel: ChatViewModel) : (String) -> Unit {
    /**
     * Forwards the raw action string, with no parsing done in this class.
     */
    override fun invoke(action: String) = viewModel.onSolutionActionTap(action)
}
