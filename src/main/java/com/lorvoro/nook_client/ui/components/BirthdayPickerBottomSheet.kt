/*
 * Builds a year-month-day picker sheet, with optional hour and minute columns, on top of
 * MultiColumnPickerBottomSheet. It converts a "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" string into
 * column indices and formats confirmed indices back into the same shape. The year index counts
 * from 1949. The month and day indices count from 1, and the hour and minute indices are the
 * values themselves. The selectedIndices state is written by onSelectionChange and fed back as
 * initialSelection. The day index is re-clamped through getDaysInMonth wherever year or month can
 * change.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import java.util.Locale

val birthdayPickerSheetContentHeightDp: Dp = 416.dp

/**
 * Uses the Gregorian leap rule, so 2000 and 2024 give 29 for February while 1900 gives 28. A month
 * outside 1..12 falls through to 31.
 */
fun getDaysInMonth(year: Int, month: Int): Int =
    when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 ->
            if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        else -> 31
    }

@Composable
fun BirthdayPickerBottomSheet(
    visible: Boolean,
    title: String,
    initialBirthday: String?,
    defaultYear: Int = 2000,
    withTime: Boolean = false,
    subtitleText: String? = null,
    showCloseButton: Boolean = true,
    dismissibleByDrag: Boolean = true,
    style: PickerSheetStyle = PickerSheetStyle.Default,
    fixedContentHeight: Dp? = null,
    onLeadingBack: (() -> Unit)? = null,
    leadingBackContentDescription: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (birthday: String) -> Unit,
    sheetTitleFontWeight: FontWeight = FontWeight.Medium,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current

    // The year column starts at 1949, so index 0 is that year.
    val yearOptions =
        remember(configuration) { (1949..2030).map { context.getString(R.string.picker_year_suffix, it) } }
    val monthOptions = remember(configuration) {
        (1..12).map { context.getString(R.string.picker_month_suffix, it) }
    }

    // Example: "2025-06-09 12:28" with withTime gives y=2025, m=6, d=9, h=12, min=28, so the
    // result is [76, 5, 8, 12, 28].
    val initialSelection = remember(initialBirthday, defaultYear, withTime) {
        var y = defaultYear
        var m = 1
        var d = 1
        var h = 0
        var min = 0
        // A null or blank value keeps defaultYear, January 1 and 00:00. Within a value, each
        // missing or non-numeric field falls back on its own default.
        if (!initialBirthday.isNullOrBlank()) {
            runCatching {
                val parts = initialBirthday.split(" ").getOrNull(0)?.split("-")
                if (parts != null) {
                    y = parts.getOrNull(0)?.toIntOrNull() ?: defaultYear
                    m = parts.getOrNull(1)?.toIntOrNull() ?: 1
                    d = parts.getOrNull(2)?.toIntOrNull() ?: 1
                }
            }
            runCatching {
                // Hour and minute are clamped, so "25:70" becomes 23:59.
                val timePart = initialBirthday.split(" ").getOrNull(1)
                if (timePart != null) {
                    h = timePart.split(":").getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 0
                    min = timePart.split(":").getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
                }
            }
        }
        val daysInMonth = getDaysInMonth(y, m)
        // Years outside 1949..2030 pin to the first or last column entry. An impossible day such
        // as "2001-02-30" clamps to index 27, the 28th.
        val yi = (y - 1949).coerceIn(0, yearOptions.size - 1)
        val mi = (m - 1).coerceIn(0, monthOptions.size - 1)
        val di = (d - 1).coerceIn(0, daysInMonth - 1)
        if (withTime) {
            listOf(yi, mi, di, h, min)
        } else {
            listOf(yi, mi, di)
        }
    }

    // Uses the same keys as initialSelection, so passing a new initialBirthday, defaultYear or
    // withTime discards the user's current selection.
    var selectedIndices by remember(initialBirthday, defaultYear, withTime) {
        mutableStateOf(initialSelection)
    }

    val selectedYear = selectedIndices[0] + 1949
    val selectedMonth = selectedIndices[1] + 1
    val daysInMonth = getDaysInMonth(selectedYear, selectedMonth)
    // Guards against a stale day, e.g. 2024-02-29 followed by a move to year 2023 turns day index
    // 28 into 27.
    val selectedDayIndex = selectedIndices[2].coerceIn(0, daysInMonth - 1)
    selectedIndices = selectedIndices.toMutableList().apply { this[2] = selectedDayIndex }

    // Keyed on year and month so the day column length tracks the month, for example 29 labels for
    // February 2024.
    val dayOptions = remember(selectedYear, selectedMonth, configuration) {
        (1..daysInMonth).map { context.getString(R.string.picker_day_suffix, it) }
    }
    val hourOptions = remember(configuration) {
        (0..23).map { context.getString(R.string.picker_hour_suffix, it) }
    }
    val minuteOptions = remember(configuration) {
        (0..59).map { context.getString(R.string.picker_minute_suffix, it) }
    }

    // The column order here must match the index positions read by the parsing and confirm code:
    // year, month, day, then hour and minute.
    val columns = remember(
        withTime,
        yearOptions,
        monthOptions,
        dayOptions,
        hourOptions,
        minuteOptions,
    ) {
        when {
            withTime ->
                listOf(
                    yearOptions,
                    monthOptions,
                    dayOptions,
                    hourOptions,
                    minuteOptions,
                )
            else -> listOf(yearOptions, monthOptions, dayOptions)
        }
    }

    // Passed as loopEnabled, so the year column scrolls without wrapping while every other column
    // wraps.
    val enabledStates = remember(withTime) {
        when {
            withTime -> listOf(false, true, true, true, true)
            else -> listOf(false, true, true)
        }
    }

    // On confirm, a list with fewer than three indices is ignored and the day is clamped again.
    // Time is appended only when withTime is set and at least five indices arrive.
    MultiColumnPickerBottomSheet(
        visible = visible,
        title = title,
        columns = columns,
        initialSelection = selectedIndices,
        loopEnabled = enabledStates,
        subtitleText = subtitleText,
        showCloseButton = showCloseButton,
        dismissibleByDrag = dismissibleByDrag,
        style = style,
        fixedContentHeight = fixedContentHeight,
        onLeadingBack = onLeadingBack,
        leadingBackContentDescription = leadingBackContentDescription,
        onDismiss = onDismiss,
        onConfirm = { indices ->
            if (indices.size < 3) return@MultiColumnPickerBottomSheet
            val year = indices[0] + 1949
            val month = indices[1] + 1
            val days = getDaysInMonth(year, month)
            val day = indices[2].coerceIn(0, days - 1) + 1
            onConfirm(
                if (withTime && indices.size >= 5) {
                    val hour = indices[3].coerceIn(0, 23)
                    val minute = indices[4].coerceIn(0, 59)
                    // Locale.ROOT keeps ASCII digits and fixed padding, e.g. 2025, 6, 9, 12, 28
                    // becomes "2025-06-09 12:28".
                    String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute)
                } else {
                    String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)
                }
            )
        },
        onSelectionChange = { newSelection ->
            if (newSelection.size >= 3) {
                // Recomputes the month length from the incoming year and month, not from the old
                // state, so a scroll that shortens the month cannot leave an out-of-range day.
                val daysInNew = getDaysInMonth(
                    newSelection[0] + 1949,
                    newSelection[1] + 1
                )
                val newDayIdx = newSelection[2].coerceIn(0, daysInNew - 1)
                // Only the first three entries are kept, plus hour and minute when withTime
                // applies. Any further entries are dropped.
                val updated = mutableListOf(newSelection[0], newSelection[1], newDayIdx)
                if (withTime && newSelection.size >= 5) {
                    updated.add(newSelection[3].coerceIn(0, 23))
                    updated.add(newSelection[4].coerceIn(0, 59))
                }
                // Writing the state triggers recomposition, which rebuilds dayOptions and passes
                // the clamped list back to the sheet.
                selectedIndices = updated
            }
        },
        sheetTitleFontWeight = sheetTitleFontWeight,
    )
}

@Preview(
    name = "生日选择模态（自定义日期与时间）",
    showBackground = false,
    widthDp = 360,
)
@Composable
private fun OnboardingBirthdayPickerBottomSheetPreview() {
    NookclientTheme {
        // Previews the date-and-time variant with the Onboarding style, so five columns start at
        // 2025-06-09 12:28.
        BirthdayPickerBottomSheet(
            visible = true,
            title = "出生日期",
            initialBirthday = "2025-06-09 12:28",
            subtitleText = "请如实填写你的出生日期和出生时间以便更准确解读。当前选择：2025-06-09 12:28，时辰：午时",
            withTime = true,
            showCloseButton = true,
            dismissibleByDrag = true,
            style = PickerSheetStyle.Onboarding,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
