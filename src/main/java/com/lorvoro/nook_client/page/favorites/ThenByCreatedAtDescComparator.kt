/*
 * Breaks ties left by base by ordering on the raw createdAt string, descending. A null string
 * counts as empty, so it sorts after the others.
 */
package com.lorvoro.nook_client.page.favorites

import kotlin.comparisons.compareValues

private class ThenByCreatedAtDescComparator<T>(
    private val base: kotlin.Comparator<T>,
) : kotlin.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        val a = (o2 as FavoriteItemUiModel).createdAt ?: ""
        val b = (o1 as FavoriteItemUiModel).createdAt ?: ""
        return compareValues(a, b)
    }
}
