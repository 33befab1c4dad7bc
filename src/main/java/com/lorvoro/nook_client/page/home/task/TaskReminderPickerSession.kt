/*
 * Picker state for one task; the label defaults to null and the banner to hidden.
 */
package com.lorvoro.nook_client.page.home.task

data class TaskReminderPickerSession(
    val taskId: Long,
    val initialHourMinuteLabel: String? = null,
    val showNotificationPermissionBanner: Boolean = false,
)
