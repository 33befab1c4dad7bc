/*
 * Wraps onItemClick in a no-argument handler bound to this entry's item.
 */
package com.lorvoro.nook_client.page.favorites

fun itemClickAction(
    onItemClick: (FavoriteItemUiModel) -> Unit,
    entry: FavoritesTimelineEntry,
): () -> Unit = { onItemClick(entry.item) }
