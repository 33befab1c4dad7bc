/*
 * Orders groups of FavoriteItemUiModel so that the group holding the newest createdAtParsed comes
 * first.
 */
package com.lorvoro.nook_client.page.favorites

import java.time.LocalDateTime
import java.util.Comparator
import kotlin.comparisons.compareValues

private class GroupByLatestCreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val group1 = o1 as List<FavoriteItemUiModel>
        val group2 = o2 as List<FavoriteItemUiModel>
        // A null date counts as LocalDateTime.MIN in the search, so an empty group or one with no
        // dates yields null and sorts last.
        val latest1 = group1.maxByOrNull { it.createdAtParsed ?: LocalDateTime.MIN }?.createdAtParsed
        val latest2 = group2.maxByOrNull { it.createdAtParsed ?: LocalDateTime.MIN }?.createdAtParsed
        return compareValues(latest2, latest1)
    }
}
