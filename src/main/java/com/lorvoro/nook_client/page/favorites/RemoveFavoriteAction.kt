/*
 * Returns a handler that closes the open menu first, then passes this entry's item to
 * onRemoveFavorite.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.runtime.MutableState

fun removeFavoriteAction(
    onRemoveFavorite: (FavoriteItemUiModel) -> Unit,
    entry: FavoritesTimelineEntry,
    expandedMenuKey: MutableState<String?>,
): () -> Unit = { expandedMenuKey.value = (null)
        onRemoveFavorite(entry.item) }
