/*
 * Translates a task's estimated duration and reminder between stored strings, quick-create form
 * presets and the duration wheel. Durations are minutes from 5 to 1440 in steps of 5: labels are
 * parsed and snapped, written back in the "1h5min" form, and mapped to and from hour and
 * five-minute wheel indices. The request builders turn presets into create and patch bodies, and
 * the mapping functions rebuild presets from an existing task for edit prefill.
 */
package com.lorvoro.nook_client.page.home.task

import com.lorvoro.nook_client.page.online.data.api.ManualCreatePersonalTaskRequest
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalPatchRequest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** 编辑模式：打开快速创建时从当前任务反解的预填。 */
data class TaskQuickCreateEditPrefill(
    val taskId: Long,
    val title: String,
    val datePreset: TaskQuickCreateDatePreset,
    val customPickedDate: LocalDate?,
    val durationPreset: TaskQuickCreateDurationPreset,
    val customDurationLabel: String?,
    val reminderPreset: TaskQuickCreateReminderPreset,
    val customReminderLabel: String?,
)

/** 时长分钟数 → 接口/展示文案（如 `25min`、`1h`、`1h5min`），先钳制到合法范围。 */
internal fun formatQuickCreateDurationMinutes(totalMinutes: Int): String {
    /**
     * Input is clamped first, so 0 gives "5min" and 2000 gives "24h"; 65 gives "1h5min" and 120
     * gives "2h".
     */
    val m = totalMinutes.coerceIn(QuickCreateDurationStepMinutes, QuickCreateDurationMaxMinutes)
    return when {
        m < 60 -> "${m}min"
        m % 60 == 0 -> "${m / 60}h"
        else -> "${m / 60}h${m % 60}min"
    }
}

/** 回填弹窗时间轮 */
internal const val QuickCreateDurationMaxMinutes = 1440
internal const val QuickCreateDurationStepMinutes = 5
/**
 * Wheel limits are hour index 0 to 24 and 12 minute steps of 5, so 24 h is the largest value and 5
 * min the smallest.
 */
internal const val QuickCreateDurationPickerMaxHour = 24
internal const val QuickCreateDurationPickerMinuteSteps = 12

/**
 * Falls back to 30 minutes for a null, blank or unrecognized label.
 */
internal fun parseQuickCreateDurationLabelToMinutes(label: String?): Int =
    parseQuickCreateDurationLabelToMinutesOrNull(label) ?: 30

/**
 * Tries "H:MM", "Nh", "NhMmin", "Nmin" and "N分钟" in that order, with the Latin units
 * case-insensitive, and snaps the first match; so "1:07" gives 65, "2H" gives 120 and "0h0min"
 * gives 5.
 */
internal fun parseQuickCreateDurationLabelToMinutesOrNull(label: String?): Int? {
    val s = label?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(s)?.let { m ->
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        return snapQuickCreateDurationMinutesToStep(h * 60 + min)
    }
    Regex("^(\\d+)h$", RegexOption.IGNORE_CASE).matchEntire(s)?.let { m ->
        val h = m.groupValues[1].toIntOrNull() ?: 0
        return snapQuickCreateDurationMinutesToStep(h * 60)
    }
    Regex("^(\\d+)h(\\d+)min$", RegexOption.IGNORE_CASE).matchEntire(s)?.let { m ->
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        return snapQuickCreateDurationMinutesToStep(h * 60 + min)
    }
    Regex("^(\\d+)min$", RegexOption.IGNORE_CASE).matchEntire(s)?.let { m ->
        val min = m.groupValues[1].toIntOrNull() ?: return null
        return snapQuickCreateDurationMinutesToStep(min)
    }
    Regex("^(\\d+)分钟$").matchEntire(s)?.let { m ->
        val min = m.groupValues[1].toIntOrNull() ?: return null
        return snapQuickCreateDurationMinutesToStep(min)
    }
    return null
}

/**
 * Clamps to 5..1440 and rounds down to a multiple of 5: 67 gives 65, 3 gives 5, 2000 gives 1440.
 */
internal fun snapQuickCreateDurationMinutesToStep(raw: Int): Int {
    val clamped = raw.coerceIn(QuickCreateDurationStepMinutes, QuickCreateDurationMaxMinutes)
    val snapped = (clamped / QuickCreateDurationStepMinutes) * QuickCreateDurationStepMinutes
    return snapped.coerceIn(QuickCreateDurationStepMinutes, QuickCreateDurationMaxMinutes)
}

/**
 * Converts a label to [hour, minute step] indices; a null or unparseable label uses 30 minutes,
 * giving (0, 6), and 65 minutes gives (1, 1).
 */
internal fun quickCreateDurationPickerInitialIndices(customLabel: String?): Pair<Int, Int> {
    val raw = parseQuickCreateDurationLabelToMinutesOrNull(customLabel)
    val total = raw?.let { snapQuickCreateDurationMinutesToStep(it) } ?: 30
    val h = ((total / 60) + 0).coerceIn(0, QuickCreateDurationPickerMaxHour)
    val m = ((total % 60) / QuickCreateDurationStepMinutes).coerceIn(0, QuickCreateDurationPickerMinuteSteps - 1)
    return clampQuickCreateDurationPickerIndices(h, m)
}

/**
 * Keeps the wheel on a valid duration: indices are coerced into range, and hour 24 forces minute
 * step 0 so the total is exactly 1440.
 */
internal fun clampQuickCreateDurationPickerIndices(hourIndex: Int, minuteIndex: Int): Pair<Int, Int> {
    var h = hourIndex.coerceIn(0, QuickCreateDurationPickerMaxHour)
    var mi = minuteIndex.coerceIn(0, QuickCreateDurationPickerMinuteSteps - 1)
    if (h >= QuickCreateDurationPickerMaxHour) return QuickCreateDurationPickerMaxHour to 0
    // 避免 0h0min 非法时长
    if (h == 0 && mi == 0) mi = 1
    val tot = h * 60 + mi * QuickCreateDurationStepMinutes
    if (tot > QuickCreateDurationMaxMinutes) {
        mi = ((QuickCreateDurationMaxMinutes - h * 60) / QuickCreateDurationStepMinutes)
            .coerceIn(0, QuickCreateDurationPickerMinuteSteps - 1)
    }
    return h to mi
}

/** 时间轮选中下标列表（[小时, 分钟档]）钳制为合法组合；缺项按 0 处理。 */
internal fun clampQuickCreateDurationPickerSelection(indices: List<Int>): List<Int> {
    val (h, mi) =
        clampQuickCreateDurationPickerIndices(
            indices.getOrElse(0) { 0 },
            indices.getOrElse(1) { 0 },
        )
    return listOf(h, mi)
}

/**
 * Clamps the indices before converting them, so (1, 3) gives 75, hour 24 with any step gives 1440,
 * and (0, 0) gives 5.
 */
internal fun minutesFromQuickCreateDurationPickerIndices(hourIndex: Int, minuteIndex: Int): Int {
    val (h, mi) = clampQuickCreateDurationPickerIndices(hourIndex, minuteIndex)
    val raw =
        if (h >= QuickCreateDurationPickerMaxHour) {
            QuickCreateDurationMaxMinutes
        } else if (h <= 0) {
            mi * QuickCreateDurationStepMinutes
        } else {
            h * 60 + mi * QuickCreateDurationStepMinutes
        }
    return snapQuickCreateDurationMinutesToStep(raw)
}

/**
 * Rebuilds the duration preset from a stored estimate: blank gives None, exactly 10, 20 or 30
 * minutes give those presets, and any other parsed value becomes Custom with the canonical label,
 * e.g. "45分钟" gives Custom and "45min".
 */
internal fun mapEstimatedDurationStringToQuickCreate(
    estimated: String?,
): Pair<TaskQuickCreateDurationPreset, String?> {
    val t = estimated?.trim()?.takeIf { it.isNotEmpty() } ?: return TaskQuickCreateDurationPreset.None to null
    val minutes =
        parseQuickCreateDurationLabelToMinutesOrNull(t)
            ?: Regex("^(\\d+)\\s*分钟$").matchEntire(t)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?.let(::snapQuickCreateDurationMinutesToStep)
    // Text that no pattern understands is kept verbatim as the custom label.
    if (minutes == null) {
        return TaskQuickCreateDurationPreset.Custom to t
    }
    if (minutes <= 0) return TaskQuickCreateDurationPreset.None to null
    return when (minutes) {
        10 -> TaskQuickCreateDurationPreset.Min10 to null
        20 -> TaskQuickCreateDurationPreset.Min20 to null
        30 -> TaskQuickCreateDurationPreset.Min30 to null
        else -> TaskQuickCreateDurationPreset.Custom to formatQuickCreateDurationMinutes(minutes)
    }
}

/**
 * Presets map to fixed strings; a Custom label is reparsed and reformatted, and a label that
 * cannot be parsed yields null, so no duration is sent.
 */
internal fun quickCreateEstimatedDurationApiString(
    preset: TaskQuickCreateDurationPreset,
    customLabel: String?,
): String? =
    when (preset) {
        TaskQuickCreateDurationPreset.None -> null
        TaskQuickCreateDurationPreset.Min10 -> "10min"
        TaskQuickCreateDurationPreset.Min20 -> "20min"
        TaskQuickCreateDurationPreset.Min30 -> "30min"
        TaskQuickCreateDurationPreset.Custom ->
            parseQuickCreateDurationLabelToMinutesOrNull(customLabel)?.let { formatQuickCreateDurationMinutes(it) }
    }

/** 闪念 → 个人任务创建请求；有设置时长时带 `estimatedDuration`（如 `25min`）。 */
internal fun buildManualCreatePersonalTaskRequest(
    title: String,
    taskDate: LocalDate,
    durationPreset: TaskQuickCreateDurationPreset,
    customDurationLabel: String?,
    reminderPreset: TaskQuickCreateReminderPreset,
    customReminderLabel: String?,
): ManualCreatePersonalTaskRequest =
    ManualCreatePersonalTaskRequest(
        taskTitle = title,
        taskDate = taskDate.toString(),
        estimatedDuration = quickCreateEstimatedDurationApiString(durationPreset, customDurationLabel),
        reminderAt = reminderAtIsoForQuickCreate(taskDate, reminderPreset, customReminderLabel),
    )

/**
 * 回填弹窗确认时的 PATCH 请求体；无提醒时 `reminderAt` 为空串。
 */
internal fun buildQuickCreateUserUpdatePatch(
    title: String,
    taskDate: LocalDate,
    durationPreset: TaskQuickCreateDurationPreset,
    customDurationLabel: String?,
    reminderPreset: TaskQuickCreateReminderPreset,
    customReminderLabel: String?,
): UserTaskPersonalPatchRequest {
    // respecifiedAt is always midnight of the task date.
    val dateStr = taskDate.toString()
    // estimatedDuration is passed on as null for None or an unparseable custom label, unlike
    // reminderAt.
    return UserTaskPersonalPatchRequest(
        reminderAt = reminderAtIsoForQuickCreate(taskDate, reminderPreset, customReminderLabel).orEmpty(),
        taskDate = dateStr,
        respecifiedAt = "${dateStr}T00:00:00",
        taskTitle = title,
        estimatedDuration = quickCreateEstimatedDurationApiString(durationPreset, customDurationLabel),
    )
}

/** 从列表带回的 `reminderAt` ISO 还原闪念提醒档位（无/07/12/19/自定义）。 */
internal fun mapReminderAtIsoToQuickCreate(reminderAtIso: String?): Pair<TaskQuickCreateReminderPreset, String?> {
    if (reminderAtIso.isNullOrBlank()) return TaskQuickCreateReminderPreset.None to null
    // Text that ISO_LOCAL_DATE_TIME rejects, such as a value carrying an offset or zone, is
    // treated as no reminder rather than raising an error.
    val dt =
        runCatching { LocalDateTime.parse(reminderAtIso, DateTimeFormatter.ISO_LOCAL_DATE_TIME) }.getOrNull()
            ?: return TaskQuickCreateReminderPreset.None to null
    // Only the hour and minute are compared, so the date and seconds are ignored; exactly 07:00,
    // 12:00 or 19:00 picks a preset, and any other time becomes Custom with a formatted label.
    val h = dt.hour
    val m = dt.minute
    return when {
        h == 7 && m == 0 -> TaskQuickCreateReminderPreset.H07 to null
        h == 12 && m == 0 -> TaskQuickCreateReminderPreset.H12 to null
        h == 19 && m == 0 -> TaskQuickCreateReminderPreset.H19 to null
        else -> TaskQuickCreateReminderPreset.Custom to formatTaskReminderHourMinute(h, m)
    }
}
