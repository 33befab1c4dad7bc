/*
 * Wraps onViewTestResultClick in a no-argument handler bound to this entry's item.
 */
package com.lorvoro.nook_client.page.favorites

fun viewTestResultAction(
    onViewTestResultClick: (FavoriteItemUiModel) -> Unit,
    entry: FavoritesTimelineEntry,
): () -> Unit = { onViewTestResultClick(entry.item) }
