package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Clears focus on any pointer down, even one already consumed by a child
internal suspend fun AwaitPointerEventScope.clearFocusOnFirstDown(
    focusManager: FocusManager
) {
    // The Initial pass sees the down before children do, so focus clears even when a child handles
    // the tap.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    focusManager.clearFocus()
}
