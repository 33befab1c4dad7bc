/*
 * While the input is open and recording, replaces the whole input value with the voice-built text
 * passed through clampTaskQuickCreateTitle. Typed edits not in voiceBaseText are therefore
 * overwritten on each call.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.page.home.HomeUiState
import com.lorvoro.nook_client.page.home.task.clampTaskQuickCreateTitle

/**
 * 录音中，把识别到的文字更新到输入框里。
 */
internal fun syncQuickCreateVoiceText(
    homeUiState: androidx.compose.runtime.State<HomeUiState>,
    isVoiceRecording: MutableState<Boolean>,
    voiceBaseText: MutableState<String>,
    voicePartialText: androidx.compose.runtime.State<String>,
    quickInputText: MutableState<TextFieldValue>
) {
    if (!homeUiState.value.showTaskQuickCreateInput) return
    if (!isVoiceRecording.value) return
    // For example, a base of "Buy " and a partial of "milk" give "Buy milk" with a collapsed
    // selection at 8.
    val merged = voiceBaseText.value + voicePartialText.value
    val nextValue = TextFieldValue(text = merged, selection = TextRange(merged.length))
    // 基础文本加实时识别文本拼成标题，光标放到末尾
    quickInputText.value = clampTaskQuickCreateTitle(nextValue)
}
