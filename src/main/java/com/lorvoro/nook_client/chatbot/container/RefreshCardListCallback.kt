/*
 * Adapts ChatViewModel.onRefreshCardList to a (String, Int) -> Unit callback, passing group id and
 * duration in that order.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class RefreshCardListCallback(
    private val viewModel: ChatViewModel,
) : (String, Int) -> Unit {
    override fun invoke(groupId: String, duration: Int) {
        viewModel.onRefreshCardList(groupId, duration)
    }
}
