package com.lorvoro.nook_client.notification

/**
 * One row of the system notification list. [id] is the local database row id, used to mark the
 * row read.
 */
data class SystemNotificationUiModel(
    val id: Long,
    val title: String,
    val content: String,
    val timeText: String,
    val isRead: Boolean,
)
