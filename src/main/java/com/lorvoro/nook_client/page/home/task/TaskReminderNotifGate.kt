/*
 * Separates requesting the notification-posting permission from opening notification settings.
 */
package com.lorvoro.nook_client.page.home.task

internal enum class TaskReminderNotifGate {
    RequestPostNotifications,
    OpenNotificationSettings,
}
