/*
 * Callable item renderer for a lazy list. Given an index, it casts the entry at that index of
 * items to HistoryReviewDateGroup and draws it as a timeline group row.
 */
package com.lorvoro.nook_client.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HistoryReviewItemContent(
    private val items: List<Any?>,
    private val groupedItems: List<HistoryReviewDateGroup>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry is null or not a HistoryReviewDateGroup. isFirst
        // and isLast come from the index, and isLast is measured against groupedItems rather than
        // items.
        val item = items[index] as HistoryReviewDateGroup
        HistoryTimelineGroupRow(
            group = item,
            isFirst = index == 0,
            isLast = index == groupedItems.lastIndex
        )
    }
}
