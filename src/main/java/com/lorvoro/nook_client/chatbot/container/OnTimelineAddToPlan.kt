package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnTimelineAddToPlan(private val viewModel: ChatViewModel) : (String) -> Unit {
    /**
     * Forwards only the id. The view model decides what gets added.
     */
    override fun invoke(id: String) = viewModel.onTimelineAddToPlan(id)
}
