/*
 * Waits for one press that nothing has consumed, then clears focus, so tapping empty space drops
 * focus.
 */
package com.lorvoro.nook_client.page.home.goal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 在 [PointerEventPass.Final] 阶段等到首次按下后清除焦点。
 */
suspend fun AwaitPointerEventScope.clearFocusOnTap(
    focusManager: FocusManager,
) {
    // The Final pass runs after children have handled the event, so presses they consumed are
    // skipped and waiting continues.
    awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Final)
    focusManager.clearFocus()
}
