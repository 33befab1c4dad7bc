/*
 * Builds a click handler that, only when invoked, marks this entry's item as the one being edited.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.runtime.MutableState

fun editItemAction(
    entry: FavoritesTimelineEntry,
    editingItem: MutableState<FavoriteItemUiModel?>,
): () -> Unit = { editingItem.value = (entry.item) }
