/*
 * Draws one lazy-list item: the custom-duration chip, selected when the row's preset is Custom.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CustomDurationPresetItem(
    private val row: TaskQuickCreateMiddleRow,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope) {
        // The row must be ExpectedDuration or the cast throws; the cast also lets the label and
        // callback reads below compile.
        CustomDurationPresetChip(
            selected =
                (row as TaskQuickCreateMiddleRow.ExpectedDuration).selectedPreset ==
                    TaskQuickCreateDurationPreset.Custom,
            customLabel = row.customDurationLabel,
            onClick = row.onOpenCustomDurationPicker,
        )
    }
}
