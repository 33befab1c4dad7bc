/*
 * Sealed set of middle-row variants for quick task creation; each holds the current preset, a
 * callback to change it and an optional custom label, so a `when` over the interface must handle
 * all four.
 */
package com.lorvoro.nook_client.page.home.task

sealed interface TaskQuickCreateMiddleRow {
    data class DueDate(
        val selectedPreset: TaskQuickCreateDatePreset,
        val onPresetSelected: (TaskQuickCreateDatePreset) -> Unit,
        val customPickedDateLabel: String?,
    ) : TaskQuickCreateMiddleRow

    /**
     * Same fields as DueDate but a distinct class, so the two are never equal and take separate
     * `when` branches.
     */
    data class DateSelection(
        val selectedPreset: TaskQuickCreateDatePreset,
        val onPresetSelected: (TaskQuickCreateDatePreset) -> Unit,
        val customPickedDateLabel: String?,
    ) : TaskQuickCreateMiddleRow

    /**
     * The reminder and duration rows add a callback to open a custom picker.
     */
    data class ReminderTime(
        val selectedPreset: TaskQuickCreateReminderPreset,
        val onPresetSelected: (TaskQuickCreateReminderPreset) -> Unit,
        val customReminderLabel: String?,
        val onOpenCustomReminderPicker: () -> Unit,
    ) : TaskQuickCreateMiddleRow

    data class ExpectedDuration(
        val selectedPreset: TaskQuickCreateDurationPreset,
        val onPresetSelected: (TaskQuickCreateDurationPreset) -> Unit,
        val customDurationLabel: String?,
        val onOpenCustomDurationPicker: () -> Unit,
    ) : TaskQuickCreateMiddleRow
}
