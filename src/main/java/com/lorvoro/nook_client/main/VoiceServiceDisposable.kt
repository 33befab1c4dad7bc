/*
 * Returned from a DisposableEffect, it calls cancel on the voice input service when the effect is
 * disposed.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.DisposableEffectResult
import com.lorvoro.nook_client.baselib.voice.VoiceInputService

class VoiceServiceDisposable(
    private val voiceService: VoiceInputService
) : DisposableEffectResult {
    override fun dispose() {
        voiceService.cancel()
    }
}
