/*
 * Exposes ChatViewModel.onStopGenerating as a no-argument function object; each invocation
 * forwards straight through.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class StopGeneratingCallback(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onStopGenerating()
    }
}
