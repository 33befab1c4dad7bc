/*
 * Sets the shared copy-popup flag, either directly or to true after a 300 ms suspending pause.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Cancelling the calling coroutine during the delay skips the update, so the popup flag stays
 * unchanged.
 */
internal suspend fun thinkingCardShowCopyPopupAfterDelay(showCopyPopup: MutableState<Boolean>) {
    delay(
        300
    )
    thinkingCardSetShowCopyPopup(showCopyPopup, true)
}

internal fun thinkingCardSetShowCopyPopup(showCopyPopup: MutableState<Boolean>, value: Boolean) {
    showCopyPopup.value = value
}
