package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnInfoConfirmAnimationConsumed(private val viewModel: ChatViewModel) :
    (String) -> Unit {
    /**
     * Reports the animation as consumed by id, leaving any bookkeeping to the view model.
     */
    override fun invoke(id: String) = viewModel.onInfoConfirmAnimationConsumed(id)
}
