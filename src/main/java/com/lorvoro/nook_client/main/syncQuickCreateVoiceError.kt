/*
 * Reacts to a voice error while the quick-create input is open by logging the error message and
 * clearing the recording flag. Any other voice state, or a closed input, leaves everything
 * unchanged.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import com.lorvoro.nook_client.page.home.HomeUiState

/**
 * 语音识别报错时，复位录音状态，并打印日志。
 */
internal fun syncQuickCreateVoiceError(
    homeUiState: androidx.compose.runtime.State<HomeUiState>,
    voiceState: androidx.compose.runtime.State<VoiceInputState>,
    isVoiceRecording: MutableState<Boolean>
) {
    if (!homeUiState.value.showTaskQuickCreateInput) return
    when (val s = voiceState.value) {
        is VoiceInputState.Error -> {
            LogUtil.w("NOOK_VOICE", "[MainRoute] 收到引擎错误，复位录音 UI: ${s.error.message}")
            // The flag is written only when it is true, so repeated error states cause no further
            // writes.
            if (isVoiceRecording.value) {
                isVoiceRecording.value = false
            }
        }
        else -> Unit
    }
}
