/*
 * Adapts ChatViewModel.onTaskRecommendItemClicked to a (TaskRecommendItem) -> Unit callback, so UI
 * code can take the click handler as a plain function.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class TaskRecommendItemClick(
    private val viewModel: ChatViewModel,
) : (TaskRecommendItem) -> Unit {
    override fun invoke(recommendItem: TaskRecommendItem) {
        viewModel.onTaskRecommendItemClicked(recommendItem)
    }
}
