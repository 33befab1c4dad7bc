/*
 * Builds a pointer-input handler that stops voice recording when the user taps. It passes the
 * voice service and the recording, partial-text, base-text and input-text state holders to
 * stopVoiceRecording.
 */
package com.lorvoro.nook_client.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.baselib.voice.VoiceInputService

internal fun voiceRecordingTapHandler(
    voiceService: VoiceInputService,
    isVoiceRecording: MutableState<Boolean>,
    voicePartialText: State<String>,
    voiceBaseText: MutableState<String>,
    quickInputText: MutableState<TextFieldValue>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        // detectTapGestures keeps handling gestures while the pointer input is active, so every
        // tap calls stopVoiceRecording, not only the first.
        detectTapGestures(
            onTap = {
                stopVoiceRecording(
                    voiceService,
                    isVoiceRecording,
                    voicePartialText,
                    voiceBaseText,
                    quickInputText,
                )
            },
        )
    }
