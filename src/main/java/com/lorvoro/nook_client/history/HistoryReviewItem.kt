/*
 * Holds one review card's display text, progress, finished flag, preview and full content.
 */
package com.lorvoro.nook_client.history

data class HistoryReviewItem(
    val id: Long,
    val dateLabel: String,
    val weekday: String,
    val progressText: String,
    val progressHighlight: String,
    val isFinished: Boolean,
    val summary: String,
    val fullContent: String
)
