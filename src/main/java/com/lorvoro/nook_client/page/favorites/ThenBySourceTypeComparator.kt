/*
 * After base, orders groups by the sourceType of their first element, descending. An empty group
 * or a null type counts as an empty string and comes last.
 */
package com.lorvoro.nook_client.page.favorites

import java.util.Comparator
import kotlin.comparisons.compareValues

private class ThenBySourceTypeComparator<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        val first1 = (o1 as List<FavoriteItemUiModel>).firstOrNull()?.sourceType ?: ""
        val first2 = (o2 as List<FavoriteItemUiModel>).firstOrNull()?.sourceType ?: ""
        return compareValues(first2, first1)
    }
}
