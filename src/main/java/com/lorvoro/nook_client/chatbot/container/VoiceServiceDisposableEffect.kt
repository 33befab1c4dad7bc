/*
 * Serves as a DisposableEffect's disposal result, cancelling the voice input service when the
 * effect leaves composition or its keys change.
 */
package com.lorvoro.nook_client.chatbot.container

import androidx.compose.runtime.DisposableEffectResult
import com.lorvoro.nook_client.baselib.voice.VoiceInputService

internal class VoiceServiceDisposableEffect(
    private val voiceService: VoiceInputService,
) : DisposableEffectResult {
    override fun dispose() {
        voiceService.cancel()
    }
}
