/*
 * Breaks ties left by base by sourceId in descending order, by swapping the arguments to
 * compareValues, so null ids sort last.
 */
package com.lorvoro.nook_client.page.favorites

import kotlin.comparisons.compareValues

private class ThenBySourceIdDescComparator<T>(
    private val base: kotlin.Comparator<T>,
) : kotlin.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        return compareValues((o2 as FavoriteItemUiModel).sourceId, (o1 as FavoriteItemUiModel).sourceId)
    }
}
