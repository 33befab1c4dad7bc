/*
 * Adapts ChatViewModel.onGuideActionClicked to a (GuideAction) -> Unit callback, passing each
 * clicked GuideAction through unchanged to the view model.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class GuideActionClickCallback(
    private val viewModel: ChatViewModel,
) : (GuideAction) -> Unit {
    override fun invoke(action: GuideAction) {
        viewModel.onGuideActionClicked(action)
    }
}
