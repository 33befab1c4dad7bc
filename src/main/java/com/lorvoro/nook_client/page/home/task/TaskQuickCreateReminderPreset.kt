/*
 * Reminder preset choices, declared with None first and Custom last.
 */
package com.lorvoro.nook_client.page.home.task

enum class TaskQuickCreateReminderPreset {
    None,
    H07,
    H12,
    H19,
    Custom,
}
