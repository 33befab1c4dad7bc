package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Fills a lazy row with a chip per reminder preset, then a custom-reminder chip, routing each
 * click back to the row.
 */
internal class ReminderPresetLazyRow(
    private val reminderPresets: List<TaskQuickCreateReminderPreset>,
    private val row: TaskQuickCreateMiddleRow.ReminderTime,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val presets = reminderPresets
        scope.items(count = presets.size) { index ->
            val preset = presets[index]
            ReminderPresetChip(
                preset = preset,
                selected = row.selectedPreset == preset,
                onClick = { row.onPresetSelected(preset) },
            )
        }
        scope.item {
            CustomReminderPresetChip(
                selected = row.selectedPreset == TaskQuickCreateReminderPreset.Custom,
                customLabel = row.customReminderLabel,
                onClick = row.onOpenCustomReminderPicker,
            )
        }
    }
}
