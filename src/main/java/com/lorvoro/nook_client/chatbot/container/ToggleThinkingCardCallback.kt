/*
 * Adapts ChatViewModel.onToggleThinkingCardExpand to a (String) -> Unit callback, forwarding each
 * group uuid unchanged.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class ToggleThinkingCardCallback(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(groupUuid: String) {
        viewModel.onToggleThinkingCardExpand(groupUuid)
    }
}
