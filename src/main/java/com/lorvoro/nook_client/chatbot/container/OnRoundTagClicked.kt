/*
 * Holds a ChatViewModel and acts as a function value taking a RoundTagAction and two strings.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.RoundTagAction
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnRoundTagClicked(private val viewModel: ChatViewModel) :
    (RoundTagAction, String, String) -> Unit {
    /**
     * Argument order is kept, so first and second reach the view model in that order.
     */
    override fun invoke(action: RoundTagAction, first: String, second: String) =
        viewModel.onRoundTagClicked(action, first, second)
}
