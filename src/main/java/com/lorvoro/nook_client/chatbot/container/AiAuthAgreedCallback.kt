/*
 * Exposes ChatViewModel.onAIAuthAgreed as a no-argument function object; each invocation forwards
 * directly.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class AiAuthAgreedCallback(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onAIAuthAgreed()
    }
}
