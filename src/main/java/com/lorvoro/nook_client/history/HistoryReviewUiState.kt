/*
 * Review-list state; a fresh instance starts as loading with no items.
 */
package com.lorvoro.nook_client.history

data class HistoryReviewUiState(
    val isLoading: Boolean = true,
    val items: List<HistoryReviewItem> = emptyList()
)
