/*
 * Runs awaitTapAndDismiss once per gesture, looping until the pointer input coroutine is
 * cancelled, so every completed tap reaches dismissFavoriteSuccess.
 */
package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

internal suspend fun PointerInputScope.awaitFavoriteDismissGestures(
    viewModel: ChatViewModel,
) {
    awaitEachGesture {
        awaitTapAndDismiss(viewModel)
    }
}
