package com.lorvoro.nook_client.main

import android.content.Context
import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateInputPanel
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateMiddleRow
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.home.task.clampTaskQuickCreateTitle
import com.lorvoro.nook_client.page.home.task.toQuickCreateDueDate
import com.lorvoro.nook_client.ui.components.formatTaskQuickCreateCustomDateChip
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Dismissing the quick-create input while recording only stops the recording.
private fun handleDismiss(
    homeViewModel: HomeViewModel,
    recordingState: MutableState<Boolean>,
    voiceService: VoiceInputService,
    transcript: State<String>,
    voiceTextState: MutableState<String>,
    titleState: MutableState<TextFieldValue>,
) {
    // A dismiss while recording only stops the recording and leaves the input open, so a second
    // dismiss is needed to close it.
    if (recordingState.value) {
        stopVoiceRecording(
            voiceService,
            recordingState,
            transcript,
            voiceTextState,
            titleState,
        )
    } else {
        homeViewModel.setShowTaskQuickCreateInput(false)
    }
}

// Content of the task quick-create input. While voice recording is active,
// the handlers below stop the recording instead of acting.
@Composable
internal fun AnimatedVisibilityScope.QuickCreateInputContent(
    isWideLayout: Boolean,
    homeViewModel: HomeViewModel,
    taskViewModel: TaskViewModel,
    context: Context,
    configuration: Configuration,
    scope: CoroutineScope,
    voiceService: VoiceInputService,
    transcript: State<String>,
    recordingState: MutableState<Boolean>,
    voiceTextState: MutableState<String>,
    titleState: MutableState<TextFieldValue>,
    datePresetState: MutableState<TaskQuickCreateDatePreset>,
    customDateState: MutableState<LocalDate?>,
    isSavingState: MutableState<Boolean>,
    bottomBarSlotState: MutableState<TaskQuickCreateBottomBarSlot>,
    durationPresetState: MutableState<TaskQuickCreateDurationPreset>,
    durationLabelState: MutableState<String?>,
    showDurationPickerState: MutableState<Boolean>,
    showCalendarState: MutableState<Boolean>,
    reminderPresetState: MutableState<TaskQuickCreateReminderPreset>,
    reminderLabelState: MutableState<String?>,
    showReminderPickerState: MutableState<Boolean>,
    notifGrantedState: MutableState<Boolean>,
    notifRequestedState: MutableState<Boolean>,
    voicePermissionState: MutableState<Boolean>,
    pendingSubmitState: MutableState<Boolean>,
) {
    // Every handler below follows one rule: if recording is active, the input only stops the
    // recording and the requested change is dropped. The user has to repeat the action once
    // recording has stopped.
    fun handleTitleChange(newValue: TextFieldValue) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            // The title is clamped on every edit, so it never holds more than
            // clampTaskQuickCreateTitle allows, even for pasted text.
            titleState.value = clampTaskQuickCreateTitle(newValue)
        }
    }

    fun handleDurationSelected(preset: TaskQuickCreateDurationPreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            durationPresetState.value = preset
            // A non-custom preset clears the custom duration label. Without this, the label from
            // an earlier custom pick would still be shown next to a fixed preset.
            if (preset != TaskQuickCreateDurationPreset.Custom) {
                durationLabelState.value = null
            }
        }
    }

    fun handleDurationPickerOpen() {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            showDurationPickerState.value = true
        }
    }

    fun handleDateSelected(preset: TaskQuickCreateDatePreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            datePresetState.value = preset
            // Clearing the custom date keeps toQuickCreateDueDate and the date chip from using a
            // custom date left over after a fixed preset is chosen.
            if (preset != TaskQuickCreateDatePreset.Custom) {
                customDateState.value = null
            }
        }
    }

    fun handleReminderSelected(preset: TaskQuickCreateReminderPreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            reminderPresetState.value = preset
            // A non-custom reminder preset drops the custom time label, for the same reason as the
            // duration and date handlers.
            if (preset != TaskQuickCreateReminderPreset.Custom) {
                reminderLabelState.value = null
            }
        }
    }

    fun handleReminderTimeClick() {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            // The reminder picker is opened only through the notification check, not set directly.
            // OpenReminderPicker is passed along with the callback that shows the picker.
            ensureNotifForQuickCreateReminder(
                context,
                notifGrantedState,
                notifRequestedState,
                QuickCreateReminderPendingAction.OpenReminderPicker,
            ) {
                showReminderPickerState.value = true
            }
        }
    }

    // Only one middle row is built, chosen by the current bottom bar slot. The other rows' presets
    // stay in state, so they are kept while hidden.
    val secondarySlot = bottomBarSlotState.value

    // The remembered lambdas are rebuilt only when their listed keys change. They call handlers
    // that read each state's value when invoked, so preset or label changes do not need to be
    // keys.
    val secondaryRow = when (secondarySlot) {
        TaskQuickCreateBottomBarSlot.Clock -> TaskQuickCreateMiddleRow.ExpectedDuration(
            selectedPreset = durationPresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateDurationPreset ->
                    handleDurationSelected(preset)
                }
            },
            customDurationLabel = durationLabelState.value,
            onDurationQuarterScroll = remember(transcript, voiceService) {
                { handleDurationPickerOpen() }
            },
        )
        TaskQuickCreateBottomBarSlot.Date -> TaskQuickCreateMiddleRow.DateSelection(
            selectedPreset = datePresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateDatePreset ->
                    handleDateSelected(preset)
                }
            },
            customDateLabel = customDateState.value?.let {
                // The chip is formatted with the first locale of the current configuration. It is
                // built only while a custom date is set, so it is null otherwise.
                formatTaskQuickCreateCustomDateChip(it, configuration.locales[0])
            },
        )
        TaskQuickCreateBottomBarSlot.Reminder -> TaskQuickCreateMiddleRow.ReminderTime(
            selectedPreset = reminderPresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateReminderPreset ->
                    handleReminderSelected(preset)
                }
            },
            customTimeLabel = reminderLabelState.value,
            onClick = remember(transcript, voiceService, context) {
                { handleReminderTimeClick() }
            },
        )
    }
    // The preview due date is recomputed on every recomposition against LocalDate.now(). A
    // composition after midnight therefore shifts relative presets to the new day.
    val previewSelectedDatePreset = datePresetState.value
    val previewDueDate = toQuickCreateDueDate(
        datePreset = previewSelectedDatePreset,
        today = LocalDate.now(),
        customDate = customDateState.value,
    )

    // The panel gets both the middle row and the selected duration and reminder presets, so it can
    // show them whichever slot is open.
    TaskQuickCreateInputPanel(
        titleValue = titleState.value,
        onTitleChange = remember(transcript, voiceService) {
            { newValue: TextFieldValue -> handleTitleChange(newValue) }
        },
        secondaryRow = secondaryRow,
        previewDueDate = previewDueDate,
        bottomBarSlot = bottomBarSlotState.value,
        onClockTap = remember(transcript, voiceService) {
            {
                // Slot switching is delegated along with the recording state and transcript. This
                // lets the helper apply the same recording rule as the local handlers.
                onQuickCreateClockTap(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onCalendarTap = remember(transcript, voiceService) {
            {
                onQuickCreateCalendarTap(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onBellToggle = remember(transcript, voiceService, context) {
            {
                // The bell gets the notification grant and request states as well, so notification
                // permission is handled here and not in the panel.
                onReminderNotificationOpen(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    context,
                    transcript,
                    voiceTextState,
                    titleState,
                    notifGrantedState,
                    notifRequestedState,
                )
            }
        },
        onCustomDateClick = remember(transcript, voiceService) {
            {
                onQuickCreateCustomDateClick(
                    recordingState,
                    voiceService,
                    showCalendarState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onMicClick = remember(transcript, voiceService, context) {
            {
                onQuickCreateMicClick(
                    context,
                    recordingState,
                    voiceService,
                    voicePermissionState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onSendClick = remember(transcript, voiceService, context, scope, taskViewModel, homeViewModel) {
            {
                // Submit receives every preset, label and the pending-submit flag, so the saved
                // task reflects the full current selection, not only the title.
                onSubmitQuickCreate(
                    context,
                    scope,
                    recordingState,
                    voiceService,
                    titleState,
                    datePresetState,
                    customDateState,
                    taskViewModel,
                    homeViewModel,
                    pendingSubmitState,
                    durationPresetState,
                    durationLabelState,
                    reminderPresetState,
                    reminderLabelState,
                    transcript,
                    voiceTextState,
                )
            }
        },
        isSaving = isSavingState.value,
        onOpenNotificationSettings = remember(context) {
            { TaskNotificationPermission.openAppNotificationSettings(context) }
        },
        compact = !isWideLayout,
        selectedDurationPreset = durationPresetState.value,
        customDurationLabel = durationLabelState.value,
        selectedReminderPreset = reminderPresetState.value,
        customReminderLabel = reminderLabelState.value,
        isRecording = recordingState.value,
    )
}
