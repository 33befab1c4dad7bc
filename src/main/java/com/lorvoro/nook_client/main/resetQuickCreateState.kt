/*
 * Resets the quick-create input state based on whether the input is showing. When it is hidden,
 * the function clears the edit target, the notification gate, the pending reminder action and all
 * popup flags, then cancels voice input. When it is shown for a new task, it puts the text,
 * presets and pickers back to their defaults. When it is shown for an existing task, nothing is
 * written. All state lives in holders passed in by the caller, and this function only writes them.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.page.home.HomeUiState
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGate
import java.time.LocalDate

/**
 * 输入框被关掉时，复位快捷输入相关的状态并取消语音；
 * 以新建方式打开时，把输入内容恢复成初始值。
 */
internal fun resetQuickCreateState(
    voiceService: VoiceInputService,
    homeUiState: androidx.compose.runtime.State<HomeUiState>,
    quickCreateEditTaskId: MutableState<Long?>,
    quickCreateReminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingQuickCreateReminderAfterNotif: MutableState<QuickCreateReminderPendingAction>,
    showQuickCreateReminderNotifBanner: MutableState<Boolean>,
    isVoiceRecording: MutableState<Boolean>,
    showMicPermissionDialog: MutableState<Boolean>,
    showQuickCreateDurationPicker: MutableState<Boolean>,
    showQuickCreateReminderPicker: MutableState<Boolean>,
    quickInputText: MutableState<TextFieldValue>,
    quickDatePreset: MutableState<TaskQuickCreateDatePreset>,
    quickCustomDate: MutableState<LocalDate?>,
    quickBottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    quickDurationPreset: MutableState<TaskQuickCreateDurationPreset>,
    quickCustomDurationLabel: MutableState<String?>,
    quickReminderPreset: MutableState<TaskQuickCreateReminderPreset>,
    quickCustomReminderLabel: MutableState<String?>,
    showCalendarPicker: MutableState<Boolean>
) {
    // Clearing quickCreateEditTaskId here is what makes the next opening take the new-task branch
    // below, unless the caller sets an id before then.
    if (!homeUiState.value.showTaskQuickCreateInput) {
        quickCreateEditTaskId.value = null
        quickCreateReminderNotifGate.value = null
        pendingQuickCreateReminderAfterNotif.value = QuickCreateReminderPendingAction.None
        showQuickCreateReminderNotifBanner.value = false
        isVoiceRecording.value = false
        showMicPermissionDialog.value = false
        showQuickCreateDurationPicker.value = false
        showQuickCreateReminderPicker.value = false
        // The recording flag was only a UI flag, so the service itself must be cancelled to stop a
        // recognition session that is still running.
        voiceService.cancel()
        // The closing path leaves the text and presets as they are; they are reset when the input
        // is next opened for a new task.
        return
    }
    // Edit mode is inferred only from a non-null task id; with an id set, the function makes no
    // writes at all.
    val isEditingExisting = quickCreateEditTaskId.value != null
    if (!isEditingExisting) {
        // 新建时才清空上次残留
        quickInputText.value = TextFieldValue("")
        // New-task defaults are the Today date preset with the Date slot selected, and no duration
        // or reminder, with both custom labels null.
        quickDatePreset.value = TaskQuickCreateDatePreset.Today
        quickCustomDate.value = null
        quickBottomBarSlot.value = TaskQuickCreateBottomBarSlot.Date
        quickDurationPreset.value = TaskQuickCreateDurationPreset.None
        quickCustomDurationLabel.value = null
        quickReminderPreset.value = TaskQuickCreateReminderPreset.None
        quickCustomReminderLabel.value = null
        // The recording flag is not touched on this path, so a recording still marked active is
        // left to the caller.
        showQuickCreateReminderNotifBanner.value = false
        showCalendarPicker.value = false
        showQuickCreateDurationPicker.value = false
        showQuickCreateReminderPicker.value = false
    }
    // 编辑模式下，字段不在此清空
}
