/*
 * Ends text entry in the quick-create overlay when the task quick-create input is showing and an
 * overlay picker is visible. It stops an active voice recording through stopVoiceRecording, then
 * clears focus and hides the soft keyboard.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.page.home.HomeUiState

internal suspend fun dismissQuickCreateOverlay(
    quickCreateOverlayPickerVisible: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    homeUiState: State<HomeUiState>,
    isVoiceRecording: MutableState<Boolean>,
    voiceService: VoiceInputService,
    voicePartialText: State<String>,
    voiceBaseText: MutableState<String>,
    quickInputText: MutableState<TextFieldValue>,
) {
    val v = homeUiState.value
    // Both conditions must hold. If the input is hidden or no picker is visible, recording, focus
    // and keyboard are left as they are.
    if (v.showTaskQuickCreateInput && quickCreateOverlayPickerVisible) {
        if (isVoiceRecording.value) {
            stopVoiceRecording(
                voiceService,
                isVoiceRecording,
                voicePartialText,
                voiceBaseText,
                quickInputText,
            )
        }
        // The keyboard controller may be null, so hiding is skipped in that case while focus is
        // still cleared.
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}
