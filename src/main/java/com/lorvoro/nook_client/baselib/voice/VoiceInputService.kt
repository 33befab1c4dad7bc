/*
 * Defines a voice input session: observable state, audio level and partial text, plus prepare,
 * start, stop and cancel controls.
 */
package com.lorvoro.nook_client.baselib.voice

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

interface VoiceInputService {
    val state: StateFlow<VoiceInputState>
    val audioLevel: StateFlow<Float>
    val partialText: StateFlow<String>

    var onLog: ((String) -> Unit)?

    fun prepare(context: Context, language: String = "zh-CN")
    fun start(context: Context, saveAudio: Boolean = true)
    /**
     * The callback gets a Result, which holds either a VoiceInputResult or a failure.
     */
    fun stop(onResult: (Result<VoiceInputResult>) -> Unit)
    fun cancel()
    fun setPostProcessor(processor: TextPostProcessor?)
}
