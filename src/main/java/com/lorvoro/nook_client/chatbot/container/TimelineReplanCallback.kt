/*
 * Adapts ChatViewModel.onTimelineReplan to a (String) -> Unit callback, forwarding each tag
 * unchanged to the view model.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class TimelineReplanCallback(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        viewModel.onTimelineReplan(tag)
    }
}
