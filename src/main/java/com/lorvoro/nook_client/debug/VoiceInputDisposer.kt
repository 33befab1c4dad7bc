/*
 * Cleanup returned from a DisposableEffect: it detaches the voice service's log callback, cancels
 * recognition, and releases the current media player.
 */
package com.lorvoro.nook_client.debug

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.lorvoro.nook_client.baselib.voice.VoiceInputService

/** 离开页面时移除日志回调、取消识别并释放播放器 */
class VoiceInputDisposer(
    private val voiceService: VoiceInputService,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        voiceService.onLog = null
        voiceService.cancel()
        // Skipped when the state holds no player.
        mediaPlayerState.value?.release()
    }
}
