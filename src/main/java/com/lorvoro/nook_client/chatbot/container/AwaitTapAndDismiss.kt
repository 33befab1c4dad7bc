/*
 * Waits for one press and its release within a gesture, then calls dismissFavoriteSuccess.
 */
package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal suspend fun AwaitPointerEventScope.awaitTapAndDismiss(
    viewModel: ChatViewModel,
) {
    awaitFirstDown()
    // A null result means the pointer was consumed or left bounds, so drags and cancelled presses
    // return without dismissing.
    waitForUpOrCancellation() ?: return
    viewModel.dismissFavoriteSuccess()
}
