/*
 * Returns a handler that opens this entry's menu, or closes it when it is already the open one.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.runtime.MutableState

fun menuToggleAction(
    entry: FavoritesTimelineEntry,
    expandedMenuKey: MutableState<String?>,
): () -> Unit = { val entryKey = entry.item.sourceType + "_" + entry.item.sourceId
        expandedMenuKey.value = (if (expandedMenuKey.value == entryKey) null else entryKey) }
