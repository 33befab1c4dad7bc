/*
 * Pointer input handler that, for each gesture in turn, clears focus as soon as the first pointer
 * goes down, including downs children already consumed.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ClearFocusOnTapHandler(
    private val focusManager: FocusManager
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            clearFocusOnFirstDown(focusManager)
        }
    }
}
