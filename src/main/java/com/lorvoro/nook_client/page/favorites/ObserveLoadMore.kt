/*
 * Watches the list layout and asks for the next page as the user nears the end; collecting a
 * snapshot flow suspends until the coroutine is cancelled.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun observeLoadMore(
    listState: LazyListState,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
) {
    // Requests the next page once one of the last three items becomes visible.
    snapshotFlow {
        val totalItems = listState.layoutInfo.totalItemsCount
        // Is -1 when nothing is visible.
        val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // With 20 items this turns true once index 17 or later is visible; distinctUntilChanged
        // makes onLoadMore run only when the value flips to true, not on every frame.
        totalItems > 0 && lastVisibleItem >= totalItems - 3
    }.distinctUntilChanged().collect { shouldLoadMore ->
        if (shouldLoadMore && !loading && !loadingMore && hasMore) {
            onLoadMore()
        }
    }
}
