/*
 * Shows a bottom-sheet hour/minute picker for task reminders and converts between "H:mm" labels,
 * ISO local date-time strings and hour/minute pairs. The sheet turns the initial label into wheel
 * positions. It recomputes a past-due flag when it opens and on every wheel change, and blocks
 * confirm while that flag is set. Hour and minute inputs are clamped to 0–23 and 0–59 throughout,
 * so out-of-range values never throw from LocalTime.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.MultiColumnPickerBottomSheet
import com.lorvoro.nook_client.ui.components.MultiColumnPickerWheelChrome
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** 待办提醒的时分选择底栏。 */
@Composable
fun TaskReminderTimePickerBottomSheet(
    visible: Boolean,
    title: String,
    taskDate: LocalDate,
    initialHourMinuteLabel: String?,
    /** 是否展示通知权限横幅 */
    showNotificationPermissionBanner: Boolean = false,
    onOpenNotificationSettings: () -> Unit = {},
    showCloseButton: Boolean = false,
    /** 保留过期提示区域高度。 */
    reserveFooterWarningSlot: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (hours24: Int, minutes: Int) -> Unit,
) {
    // Position i in each column holds the value i, so the selected indices are already hours and
    // minutes and go to onConfirm unchanged.
    val hourMinuteColumnItems = remember {
        listOf(
            (0..23).map { it.toString().padStart(2, '0') },
            (0..59).map { it.toString().padStart(2, '0') },
        )
    }
    // Keyed on the label, so a new initial label moves the wheels; an unparsable label starts them
    // at 00:00.
    val initialValues = remember(initialHourMinuteLabel) {
        val (h, m) = parseTaskReminderHourMinute(initialHourMinuteLabel)
        listOf(h, m)
    }
    val columnEnabled = listOf(true, true)
    var pastDueWarning by remember { mutableStateOf(false) }
    // Runs each time the sheet becomes visible, so reopening after time has passed shows the
    // warning before any wheel moves; while hidden it keeps the last flag.
    LaunchedEffect(visible, taskDate, initialHourMinuteLabel) {
        if (!visible) return@LaunchedEffect
        val (h, m) = parseTaskReminderHourMinute(initialHourMinuteLabel)
        pastDueWarning = isTaskReminderPastDue(taskDate, h, m)
    }
    MultiColumnPickerBottomSheet(
        visible = visible,
        title = title,
        columns = hourMinuteColumnItems,
        initialSelection = initialValues,
        loopEnabled = columnEnabled,
        onDismiss = onDismiss,
        onConfirm = { indices ->
            val h = indices.getOrElse(0) { 0 }
            val m = indices.getOrElse(1) { 0 }
            onConfirm(h, m)
        },
        onSelectionChange = { indices ->
            val hours = indices.getOrElse(0) { 0 }
            val minutes = indices.getOrElse(1) { 0 }
            pastDueWarning = isTaskReminderPastDue(taskDate, hours, minutes)
        },
        leadingContent = if (showNotificationPermissionBanner) {
            { TaskNotificationPermissionBanner(onOpenSettings = onOpenNotificationSettings) }
        } else {
            null
        },
        showCloseButton = showCloseButton,
        /** 已过期时禁用确认。 */
        confirmEnabled = !pastDueWarning,
        wheelChrome = MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime,
        footerWarningText = if (pastDueWarning) {
            stringResource(R.string.task_quick_create_reminder_time_expired)
        } else {
            null
        },
        footerWarningColor = Color(0x80FF0000),
        footerWarningSlotReserved = reserveFooterWarningSlot,
        confirmButtonLabel = stringResource(R.string.common_dialog_confirm),
    )
}

/**
 * Examples: " 9:5 " becomes (9, 5), "25:70" becomes (23, 59), "9" or "1:2:3" becomes (0, 0), and a
 * non-numeric part becomes 0.
 */
internal fun parseTaskReminderHourMinute(label: String?): Pair<Int, Int> {
    if (label.isNullOrBlank()) return 0 to 0
    val parts = label.trim().split(':')
    if (parts.size != 2) return 0 to 0
    val h = parts[0].toIntOrNull() ?: 0
    val m = parts[1].toIntOrNull() ?: 0
    return h.coerceIn(0, 23) to m.coerceIn(0, 59)
}

/**
 * Hours are unpadded and minutes are padded, so (7, 5) gives "7:05", the same form the parser
 * accepts.
 */
internal fun formatTaskReminderHourMinute(hours: Int, minutes: Int): String {
    val h = hours.coerceIn(0, 23)
    val m = minutes.coerceIn(0, 59)
    return "$h:${m.toString().padStart(2, '0')}"
}

/** 从 `reminderAt` ISO 字符串解析以展示「H:mm」。 */
fun parseTaskListReminderTimeLabel(reminderAt: String?): String? {
    if (reminderAt.isNullOrBlank()) return null
    // A string that fails both parse attempts, such as one with a zone suffix, gives null instead
    // of throwing.
    return runCatching {
        val dt = LocalDateTime.parse(reminderAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        formatTaskReminderHourMinute(dt.hour, dt.minute)
    }.getOrNull() ?: runCatching {
        val dt = LocalDateTime.parse(reminderAt)
        formatTaskReminderHourMinute(dt.hour, dt.minute)
    }.getOrNull()
}

fun formatReminderAtIso(taskDate: LocalDate, hour: Int, minute: Int): String {
    // Seconds are fixed at 0 and zero nanoseconds print nothing, so 7:00 gives a string ending in
    // "T07:00:00".
    val time = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59), 0)
    return LocalDateTime.of(taskDate, time).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}

/** 若预设为「无」返回 null；否则返回 ISO 时间。 */
fun reminderAtIsoForQuickCreate(
    taskDate: LocalDate,
    preset: TaskQuickCreateReminderPreset,
    customLabel: String?,
): String? {
    // None returns null from the whole function. Custom falls back to 00:00 when the label is
    // missing or malformed.
    val (hours, minutes) = when (preset) {
        TaskQuickCreateReminderPreset.None -> return null
        TaskQuickCreateReminderPreset.H07 -> 7 to 0
        TaskQuickCreateReminderPreset.H12 -> 12 to 0
        TaskQuickCreateReminderPreset.H19 -> 19 to 0
        TaskQuickCreateReminderPreset.Custom -> parseTaskReminderHourMinute(customLabel)
    }
    return formatReminderAtIso(taskDate, hours, minutes)
}

/** 当天已选时间早于当前本地时间 → 已过期（仅当天生效）。 */
fun isTaskReminderPastDue(
    taskDate: LocalDate,
    hour: Int,
    minute: Int,
    now: LocalDateTime = LocalDateTime.now(),
): Boolean {
    // Only today can be past due; earlier and later dates both give false.
    if (!taskDate.isEqual(now.toLocalDate())) return false
    val picked = LocalDateTime.of(taskDate, LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59)))
    // The picked time has zero seconds, so choosing 10:30 at 10:30:15 already counts as past due.
    return picked.isBefore(now)
}
