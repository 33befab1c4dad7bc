/*
 * Detects taps with an empty onTap handler, so taps are recognised and consumed without any
 * action.
 */
package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectEmptyTaps() {
    detectTapGestures(onTap = { })
}
