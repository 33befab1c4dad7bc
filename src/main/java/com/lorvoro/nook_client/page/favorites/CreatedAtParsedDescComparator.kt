/*
 * Orders FavoriteItemUiModel elements by createdAtParsed, newest first, with null dates last.
 */
package com.lorvoro.nook_client.page.favorites

import kotlin.comparisons.compareValues

private class CreatedAtParsedDescComparator<T> : kotlin.Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as FavoriteItemUiModel).createdAtParsed,
        (o1 as FavoriteItemUiModel).createdAtParsed,
    )
}
