package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Clears field focus when the user taps anywhere inside the scaffold.
 *
 * Uses [PointerEventPass.Initial] + [awaitFirstDown] with
 * `requireUnconsumed = false` so the down is seen before inner tap
 * targets consume it, and it is not consumed here, so downstream
 * handlers still respond to it normally.
 */
internal class FocusClearOnTap(private val focusManager: FocusManager) : PointerInputEventHandler {
    /**
     * awaitEachGesture waits for every pointer to lift before looping, so focus clears once per
     * gesture.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // This runs on the down event itself, before any tap resolves.
            focusManager.clearFocus()
        }
    }
}
