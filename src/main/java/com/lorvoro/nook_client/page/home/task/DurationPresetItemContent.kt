/*
 * Draws the duration chip at one index of the given preset list inside an indexed lazy-list item,
 * selected when it equals the row's preset.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DurationPresetItemContent(
    private val items: List<TaskQuickCreateDurationPreset>,
    private val row: TaskQuickCreateMiddleRow,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; an out-of-range index throws.
        val preset = items[index]
        DurationPresetChip(
            preset = preset,
            selected =
                (row as TaskQuickCreateMiddleRow.ExpectedDuration).selectedPreset ==
                    preset,
            onClick = { row.onPresetSelected(preset) },
        )
    }
}
