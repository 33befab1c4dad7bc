/*
 * Paged list state: the items loaded so far, the initial and load-more flags, whether more pages
 * remain, and the next page, starting at 1.
 */
package com.lorvoro.nook_client.page.favorites

data class FavoritesUiState(
    val items: List<FavoriteItemUiModel> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val nextPage: Int = 1,
)
