/*
 * Fills a lazy list with one chip per preset, then a trailing custom-date chip, marking selected
 * whichever chip matches the due-date row's selected preset.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyListScope

/**
 * The row must be the DueDate variant, because each chip casts it and any other variant throws
 * ClassCastException.
 */
internal class ChipRowContent(
    private val chipPresets: List<TaskQuickCreateDatePreset>,
    private val row: TaskQuickCreateMiddleRow,
    private val onOpenDatePicker: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.apply {
            items(
                count = chipPresets.size,
                key = null,
                contentType = { null },
                itemContent = { index ->
                    val preset = chipPresets[index]
                    val selected = (row as TaskQuickCreateMiddleRow.DueDate).selectedPreset == preset
                    DatePresetChip(
                        preset = preset,
                        selected = selected,
                        onClick = { (row as TaskQuickCreateMiddleRow.DueDate).onPresetSelected(preset) },
                    )
                },
            )
            // Unlike the preset chips, the custom chip opens the date picker instead of calling
            // the row's callback, and is selected only when the row's preset is Custom.
            item {
                CustomDatePresetChip(
                    selected = (row as TaskQuickCreateMiddleRow.DueDate).selectedPreset == TaskQuickCreateDatePreset.Custom,
                    customDateLabel = (row as TaskQuickCreateMiddleRow.DueDate).customPickedDateLabel,
                    onClick = onOpenDatePicker,
                )
            }
        }
    }
}
