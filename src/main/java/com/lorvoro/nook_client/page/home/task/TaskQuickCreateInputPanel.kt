package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.formatTaskQuickCreateCustomDateChip

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

const val TaskQuickCreateTitleMaxLength = 16

/**
 * next() is strictly after today, so on a Monday this returns the Monday 7 days later, never
 * today.
 */
internal fun quickCreateNextMondayDueDate(today: LocalDate): LocalDate =
    today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))

internal fun TaskQuickCreateDatePreset.toQuickCreateDueDate(
    today: LocalDate,
    customPickedDate: LocalDate?,
): LocalDate =
    when (this) {
        TaskQuickCreateDatePreset.Today -> today
        TaskQuickCreateDatePreset.Tomorrow -> today.plusDays(1)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> today.plusDays(2)
        TaskQuickCreateDatePreset.NextMonday -> quickCreateNextMondayDueDate(today)
        // With no picked date, Custom falls back to today.
        TaskQuickCreateDatePreset.Custom -> customPickedDate ?: today
    }

internal fun quickCreatePresetForPickedDate(
    picked: LocalDate,
    today: LocalDate,
): TaskQuickCreateDatePreset =
    when {
        picked.isEqual(today) -> TaskQuickCreateDatePreset.Today
        picked.isEqual(today.plusDays(1)) -> TaskQuickCreateDatePreset.Tomorrow
        picked.isEqual(today.plusDays(2)) -> TaskQuickCreateDatePreset.DayAfterTomorrow
        // Check order matters: on Saturday next Monday is today+2 and maps to DayAfterTomorrow,
        // and on Sunday it maps to Tomorrow, so NextMonday is only chosen when that Monday is 3 or
        // more days out.
        picked.isEqual(quickCreateNextMondayDueDate(today)) -> TaskQuickCreateDatePreset.NextMonday
        else -> TaskQuickCreateDatePreset.Custom
    }

internal fun TaskQuickCreateMiddleRow.datePresetState(): Pair<TaskQuickCreateDatePreset, String?>? =
    when (this) {
        is TaskQuickCreateMiddleRow.DueDate -> selectedPreset to customPickedDateLabel
        is TaskQuickCreateMiddleRow.DateSelection -> selectedPreset to customPickedDateLabel
        else -> null
    }

@Composable
private fun quickCreateDateBottomBarLabel(
    middleRow: TaskQuickCreateMiddleRow,
    selectedDueDate: LocalDate,
): String {
    val locale = LocalConfiguration.current.locales[0]
    val fullLine =
        formatTaskQuickCreateCustomDateChip(selectedDueDate, locale)
    // Uses the system default zone and is re-read on each composition.
    val today = LocalDate.now()
    val state = middleRow.datePresetState()
    // A preset stored on the row wins; it is only derived from the date when the row is neither
    // DueDate nor DateSelection.
    val preset =
        state?.first
            ?: quickCreatePresetForPickedDate(selectedDueDate, today)
    val label = state?.second
    return when (preset) {
        TaskQuickCreateDatePreset.Today -> stringResource(R.string.task_quick_create_date_today)
        TaskQuickCreateDatePreset.Tomorrow -> stringResource(R.string.task_quick_create_date_tomorrow)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> stringResource(R.string.task_quick_create_date_day_after)
        TaskQuickCreateDatePreset.NextMonday -> stringResource(R.string.task_quick_create_date_next_monday)
        TaskQuickCreateDatePreset.Custom -> {
            // A null or blank custom label falls back to the locale-formatted date.
            val custom = label?.takeIf { it.isNotBlank() }
            custom ?: fullLine
        }
    }
}

@Composable
private fun quickCreateDurationBottomSummary(
    preset: TaskQuickCreateDurationPreset,
    customLabel: String?,
): String? =
    when (preset) {
        TaskQuickCreateDurationPreset.None -> null
        TaskQuickCreateDurationPreset.Min10 -> stringResource(R.string.task_quick_create_duration_10m)
        TaskQuickCreateDurationPreset.Min20 -> stringResource(R.string.task_quick_create_duration_20m)
        TaskQuickCreateDurationPreset.Min30 -> stringResource(R.string.task_quick_create_duration_30m)
        // A blank custom label yields null, the same as None.
        TaskQuickCreateDurationPreset.Custom -> customLabel?.takeIf { it.isNotBlank() }
    }

@Composable
private fun quickCreateReminderBottomSummary(
    preset: TaskQuickCreateReminderPreset,
    customLabel: String?,
): String? =
    when (preset) {
        TaskQuickCreateReminderPreset.None -> null
        TaskQuickCreateReminderPreset.H07 -> stringResource(R.string.task_quick_create_reminder_7)
        TaskQuickCreateReminderPreset.H12 -> stringResource(R.string.task_quick_create_reminder_12)
        TaskQuickCreateReminderPreset.H19 -> stringResource(R.string.task_quick_create_reminder_19)
        TaskQuickCreateReminderPreset.Custom -> customLabel?.takeIf { it.isNotBlank() }
    }

internal fun clampTaskQuickCreateTitle(
    value: TextFieldValue,
): TextFieldValue {
    // Length is counted in UTF-16 chars; text within the limit returns the same value untouched.
    if (value.text.length <= TaskQuickCreateTitleMaxLength) return value
    val clamped = value.text.take(TaskQuickCreateTitleMaxLength)
    // Both selection ends are clamped into the cut text so the cursor never points past its end.
    return value.copy(
        text = clamped,
        selection = TextRange(
            start = value.selection.start.coerceIn(0, clamped.length),
            end = value.selection.end.coerceIn(0, clamped.length),
        ),
    )
}

private val TaskQuickCreatePanelTopShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
