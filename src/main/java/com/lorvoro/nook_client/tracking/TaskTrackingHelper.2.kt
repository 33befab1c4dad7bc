package com.lorvoro.nook_client.tracking

import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val UNKNOWN_DIMENSION = ""

private val timeFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)

private fun computeOverdueHours(targetDate: LocalDate, now: LocalDateTime): Int {
    // Due at the last second of the target day, so a task only becomes overdue once that day has
    // fully passed.
    val dueTime = targetDate.atTime(23, 59, 59)
    // Whole hours past due, rounded down. Any time before the due moment gives 0, never a
    // negative.
    return Duration.between(dueTime, now).toHours().toInt().coerceAtLeast(0)
}

fun parseTaskDate(value: String?): LocalDate? {
    if (value.isNullOrBlank()) return null
    return runCatching { LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
}

/** 解析 "yyyy-MM-dd HH:mm:ss" 格式，计算距现在的小时数 */
private fun parseHoursSince(createdAt: String?): Int {
    if (createdAt.isNullOrBlank()) return 0
    return try {
        // SimpleDateFormat holds parse state, so each call builds its own instance rather than
        // sharing one.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = sdf.parse(createdAt) ?: return 0
        ((System.currentTimeMillis() - date.time) / 3_600_000).toInt().coerceAtLeast(0)
    } catch (_: Exception) {
        0
    }
}
