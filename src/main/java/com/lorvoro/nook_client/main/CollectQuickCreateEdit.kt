/*
 * Collects edit prefills from the task view model's flow. For each one, it copies the task's
 * values into caller-owned Compose states, resets the panel's transient UI, and then opens the
 * quick-create input. It runs until the flow ends or the collecting coroutine is cancelled.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.home.task.clampTaskQuickCreateTitle
import java.time.LocalDate

/** 收集任务快速创建编辑预填，并打开快速创建输入面板。 */
suspend fun collectQuickCreateEdit(
    taskViewModel: TaskViewModel,
    homeViewModel: HomeViewModel,
    quickCreateEditTaskId: MutableState<Long?>,
    quickInputText: MutableState<TextFieldValue>,
    quickDatePreset: MutableState<TaskQuickCreateDatePreset>,
    quickCustomDate: MutableState<LocalDate?>,
    quickBottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    quickDurationPreset: MutableState<TaskQuickCreateDurationPreset>,
    quickCustomDurationLabel: MutableState<String?>,
    quickReminderPreset: MutableState<TaskQuickCreateReminderPreset>,
    quickCustomReminderLabel: MutableState<String?>,
    showQuickCreateReminderNotifBanner: MutableState<Boolean>,
    showCalendarPicker: MutableState<Boolean>,
    showQuickCreateDurationPicker: MutableState<Boolean>,
    showQuickCreateReminderPicker: MutableState<Boolean>,
) {
    // Each emission overwrites every prefill-driven state, so values from an earlier edit never
    // carry over into the next one.
    taskViewModel.openQuickCreateForEdit.collect { prefill ->
        quickCreateEditTaskId.value = prefill.taskId
        // The cursor is placed after the last character before clamping. For example, a
        // 5-character title gets TextRange(5), so the clamp receives the intended selection.
        quickInputText.value = clampTaskQuickCreateTitle(
            TextFieldValue(prefill.title, TextRange(prefill.title.length)),
        )
        quickDatePreset.value = prefill.datePreset
        quickCustomDate.value = prefill.customPickedDate
        // The bottom bar always opens on the Date slot, whatever the prefill holds.
        quickBottomBarSlot.value = TaskQuickCreateBottomBarSlot.Date
        quickDurationPreset.value = prefill.durationPreset
        quickCustomDurationLabel.value = prefill.customDurationLabel
        quickReminderPreset.value = prefill.reminderPreset
        quickCustomReminderLabel.value = prefill.customReminderLabel
        // Banners and pickers left open by an earlier session are closed so the panel opens
        // unobstructed.
        showQuickCreateReminderNotifBanner.value = false
        showCalendarPicker.value = false
        showQuickCreateDurationPicker.value = false
        showQuickCreateReminderPicker.value = false
        // The menu is hidden first and the input is shown second.
        homeViewModel.setShowTaskQuickCreateMenu(false)
        homeViewModel.setShowTaskQuickCreateInput(true)
    }
}
