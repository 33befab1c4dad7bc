/*
 * Suspends for 300 milliseconds, then sets the shared voice overlay mode to Editing; cancelling
 * the calling coroutine during the delay leaves the mode unchanged.
 */
package com.lorvoro.nook_client.chatbot.container

import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.chatbot.voice.VoiceOverlayMode
import kotlinx.coroutines.delay

internal suspend fun delayThenSetVoiceOverlayEditing(
    voiceOverlayModeDelegate: MutableState<VoiceOverlayMode>,
) {
    delay(300)
    voiceOverlayModeDelegate.value = VoiceOverlayMode.Editing
}
