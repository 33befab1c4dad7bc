/*
 * Adapts ChatViewModel.onComposerTextChanged to a (String) -> Unit callback, passing each new text
 * unchanged.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class ComposerTextChangedCallback(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onComposerTextChanged(text)
    }
}
