/*
 * Fills a lazy row with one chip per given date preset, then a trailing custom-date chip; each
 * chip is selected when it equals the row's current preset.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal class DatePresetChipsRowContent(
    private val chipPresets: List<TaskQuickCreateDatePreset>,
    private val row: TaskQuickCreateMiddleRow,
    private val onOpenDatePicker: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Preset chips send their clicks to the row; the row must be DateSelection or the cast
        // throws.
        lazyRow.items(chipPresets) { preset ->
            DatePresetChip(
                preset = preset,
                selected = (row as TaskQuickCreateMiddleRow.DateSelection).selectedPreset == preset,
                onClick = { row.onPresetSelected(preset) },
            )
        }
        lazyRow.item {
            // The custom chip opens the date picker passed in, not a row callback.
            CustomDatePresetChip(
                selected =
                    (row as TaskQuickCreateMiddleRow.DateSelection).selectedPreset ==
                        TaskQuickCreateDatePreset.Custom,
                customDateLabel = row.customPickedDateLabel,
                onClick = onOpenDatePicker,
            )
        }
    }
}
