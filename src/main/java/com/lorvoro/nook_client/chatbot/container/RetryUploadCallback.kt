/*
 * Adapts ChatViewModel.onRetryUpload to a (String) -> Unit callback, forwarding each attachment id
 * unchanged.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal class RetryUploadCallback(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(attachmentId: String) {
        viewModel.onRetryUpload(attachmentId)
    }
}
