/*
 * After base, puts first the group whose largest raw createdAt string is greatest.
 */
package com.lorvoro.nook_client.page.favorites

import java.util.Comparator
import kotlin.comparisons.compareValues

private class ThenByLatestCreatedAtComparator<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = base.compare(o1, o2)
        if (cmp != 0) return cmp
        val group1 = o1 as List<FavoriteItemUiModel>
        val group2 = o2 as List<FavoriteItemUiModel>
        // Null strings count as empty. An empty group gives null, which compareValues ranks below
        // any string, so that group sorts last.
        val latest1 = group1.maxOfOrNull { it.createdAt ?: "" }
        val latest2 = group2.maxOfOrNull { it.createdAt ?: "" }
        return compareValues(latest2, latest1)
    }
}
