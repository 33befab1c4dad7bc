/*
 * Fills a lazy row with one item per duration preset, then a custom-duration item, all drawn
 * against the same row.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.lazy.LazyListScope

internal class DurationPresetLazyRow(
    private val durationPresets: List<TaskQuickCreateDurationPreset>,
    private val row: TaskQuickCreateMiddleRow.ExpectedDuration,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val presets = durationPresets
        scope.items(count = presets.size) { index ->
            DurationPresetItemContent(presets, row).invoke(this, index)
        }
        // The custom item always comes last; with no presets it is the only item.
        scope.item {
            CustomDurationPresetItem(row).invoke(this)
        }
    }
}
