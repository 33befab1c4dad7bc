/*
 * Counts today's tasks, and pending is whatever remains, clamped at zero.
 */
package com.lorvoro.nook_client.page.home.task

data class TodayTaskStats(
    val total: Int,
    val completed: Int,
    val abandoned: Int,
) {
    val pending: Int
        get() = (total - completed - abandoned).coerceAtLeast(0)
}
