package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyListScope

private class DurationPresetLazyRow(
    private val durationPresets: List<TaskQuickCreateDurationPreset>,
    private val row: TaskQuickCreateMiddleRow.DurationPreset,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val presets = durationPresets
        // Duration presets come first, in list order. An empty list leaves only the custom item.
        scope.items(count = presets.size) { index ->
            DurationPresetItem(
                durationPresets = presets,
                row = row,
                index = index,
            )
        }
        // The custom item always sits after every preset.
        scope.item {
            CustomDurationItem(row = row)
        }
    }
}
