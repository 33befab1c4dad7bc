/*
 * Groups review items under one date key, with date and weekday labels.
 */
package com.lorvoro.nook_client.history

data class HistoryReviewDateGroup(
    val key: String,
    val dateLabel: String,
    val weekday: String,
    val items: List<HistoryReviewItem>
)
