/*
 * Shows a modal bottom-sheet date picker limited to an inclusive date range and reports the chosen
 * day through a confirm callback. The public composable resolves the bounds and the starting date,
 * and holds two pieces of state: the selected day and the month on display. The month body pairs
 * arrow buttons with a horizontal pager whose page index counts months from the minimum month. Two
 * effects keep the pager and the displayed month in step in both directions. Each page draws a
 * six-row, Sunday-first day grid, and below it a tip describes the selection relative to today.
 */
package com.lorvoro.nook_client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Six rows fit every month in a Sunday-first grid: the worst case is a 31-day month starting on
 * Saturday (column 6), which needs 6 + 31 = 37 cells, and 42 are available.
 */
private const val PUBLISHER_DAY_ROW_COUNT = 6

private val PublisherDayCellShape = RoundedCornerShape(24.dp)
/**
 * Used both for real day cells and for the blank spacers, so every grid row has the same height
 * whether its slots hold days or not.
 */
private val PublisherDayCellSize = 52.dp

/**
 * 自定义「发表日历」半屏 Sheet：月份导航、日历、底部提示、确认按钮。
 * 展示时机与选日后的处理由调用方负责。
 *
 * @param visible 由外部状态管理；`false` 时不组合任何 UI（等价于常规弹窗的 MutableState 控制）。
 * @param title 顶部标题；`null` 时使用 `R.string.task_quick_create_calendar_title`。
 * @param initialDate 首次打开的默认选中日；`null` 时为系统当日。
 * @param minDate 可选最小可选日（含）；若 `null` 则相对「今天」不可选过去日。
 * @param maxDate 可选最大可选日（含）；若 `null` 则自最小可选日起向后 120 个月。
 * @param onConfirm 用户点击确认，返回所选日期；关闭逻辑由外部（如设 `visible=false`）完成。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublisherCalendarBottomSheet(
    visible: Boolean,
    title: String? = null,
    initialDate: LocalDate? = null,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // Returning before any remember call drops all remembered state when the sheet is hidden, so
    // each reopen starts again from initialDate and reads the current date afresh.
    if (!visible) return
    val resolvedTitle = title ?: stringResource(R.string.task_quick_create_calendar_title)
    // Captured once while the sheet stays composed, so "today" does not advance if the sheet is
    // left open past midnight.
    val today = remember { LocalDate.now() }
    val minDateResolved = remember(minDate, today) { minDate ?: today }
    val maxDateResolved =
        remember(maxDate, minDateResolved) {
            // With no caller maximum, the range runs 120 months (ten years) past the resolved
            // minimum, on the same day of the month.
            maxDate ?: minDateResolved.plusMonths(PUBLISHER_DEFAULT_FORWARD_MONTHS)
        }
    val clampedInitialDate =
        remember(initialDate, minDateResolved, maxDateResolved) {
            // The minimum is checked first, so if a caller passes a minimum later than the
            // maximum, the result is the minimum.
            val d = initialDate ?: today
            when {
                d.isBefore(minDateResolved) -> minDateResolved
                d.isAfter(maxDateResolved) -> maxDateResolved
                else -> d
            }
        }
    // Keyed on the clamped date, so a new initialDate, or bounds that change the clamp result,
    // reset both the selection and the displayed month.
    var selectedDate by remember(clampedInitialDate) { mutableStateOf(clampedInitialDate) }
    var displayedMonth by remember(clampedInitialDate) {
        mutableStateOf(YearMonth.from(clampedInitialDate))
    }
    val minMonth = remember(minDateResolved) { YearMonth.from(minDateResolved) }
    val maxMonth = remember(maxDateResolved) { YearMonth.from(maxDateResolved) }
    val monthCount =
        remember(minMonth, maxMonth) {
            // The count includes both end months: a minimum month of March and a maximum month of
            // the following February give 11 + 1 = 12 pages. The lower bound of 1 keeps the pager
            // valid when the maximum month precedes the minimum.
            val diff = ChronoUnit.MONTHS.between(minMonth.atDay(1), maxMonth.atDay(1)).toInt() + 1
            diff.coerceAtLeast(1)
        }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A dismiss request is only forwarded; the sheet stays composed until the caller sets visible
    // to false.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp),
        containerColor = Color.White,
        scrimColor = Color.Black.copy(alpha = 0.4f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = resolvedTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                color = ColorPalette.neutral383838,
                fontSize = 16.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // Both state values flow down and come back only through these two callbacks, so arrow
            // taps and swipes both end up in displayedMonth.
            PublisherCalendarMonthBody(
                    today = today,
                    displayedMonth = displayedMonth,
                    selected = selectedDate,
                    minMonth = minMonth,
                    maxMonth = maxMonth,
                    effectiveMin = minDateResolved,
                    effectiveMax = maxDateResolved,
                    pageCount = monthCount,
                    onMonthChange = { displayedMonth = it },
                    onSelectDay = { selectedDate = it },
                )
            // Only the language code of the first configured locale matters here: "zh" selects the
            // Chinese formats, and any other value uses the DateTimeFormatter paths.
            val locale = LocalConfiguration.current.locales[0]
            // Recomputed only when the selection, today or the locale changes, not on every
            // recomposition.
            val dateTip = remember(selectedDate, today, locale) {
                formatPublisherSelectedDateTip(selectedDate, today, locale)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = dateTip,
                color = Color(0xFF717171).copy(alpha = 0.5f),
                fontSize = 12.sp,
                lineHeight = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // With indication set to null on the clickable below, taps give no ripple; the same
            // pattern appears in the arrow and day cells.
            val confirmInteractionSource = remember { MutableInteractionSource() }
            // The click reads selectedDate at tap time and hands it to onConfirm without closing
            // the sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .height(54.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(ColorPalette.inputPopupPrimaryButton)
                    .border(
                        width = 1.dp,
                        color = ColorPalette.taskQuickCreateCalendarConfirmBorder,
                        shape = RoundedCornerShape(40.dp),
                    )
                    .clickable(
                        interactionSource = confirmInteractionSource,
                        indication = null,
                        onClick = { onConfirm(selectedDate) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.common_dialog_confirm),
                    color = ColorPalette.white,
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws the month header, the weekday row and the paged day grids. Page i always shows minMonth
 * plus i months, which is the mapping both pager effects depend on.
 */
@Composable
private fun PublisherCalendarMonthBody(
    today: LocalDate,
    displayedMonth: YearMonth,
    selected: LocalDate,
    minMonth: YearMonth,
    maxMonth: YearMonth,
    effectiveMin: LocalDate,
    effectiveMax: LocalDate,
    pageCount: Int,
    onMonthChange: (YearMonth) -> Unit,
    onSelectDay: (LocalDate) -> Unit,
) {
    // The settled-page collector below is keyed only on pagerState and minMonth. Reading through
    // this holder makes it call the latest onMonthChange instead of the lambda captured at launch.
    val onMonthChangeCurrent = rememberUpdatedState(newValue = onMonthChange)
    val locale = LocalConfiguration.current.locales[0]
    val monthLabel = remember(displayedMonth, locale) { formatPublisherYearMonth(displayedMonth, locale) }
    val weekdayLabels = stringArrayResource(R.array.task_quick_create_calendar_weekday_short_sunday_first)
    // Months from minMonth to the displayed month, clamped to a valid page. For example, minMonth
    // January and displayedMonth April give page 3.
    val initialPage = monthsBetween(minMonth, displayedMonth).coerceIn(0, pageCount - 1)
    // initialPage is used only when the state is first created; later month changes reach the
    // pager through the effect below.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { pageCount })
    // An arrow tap changes displayedMonth, and this effect animates to the matching page. The
    // equality check skips the scroll when the change came from a swipe and the pager is already
    // there.
    LaunchedEffect(displayedMonth, minMonth, pageCount) {
        val targetPage = monthsBetween(minMonth, displayedMonth).coerceIn(0, pageCount - 1)
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
    }
    // Each settled page is mapped back to a month and reported; distinctUntilChanged drops
    // repeats. After an arrow-driven scroll, the report sets the value displayedMonth already
    // holds, so the two effects do not loop.
    LaunchedEffect(pagerState, minMonth) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                onMonthChangeCurrent.value(minMonth.plusMonths(page.toLong()))
            }
    }
    // YearMonth compares chronologically, so the arrows turn off at the first and last months of
    // the range.
    val canGoPrevious = displayedMonth > minMonth
    val canGoNext = displayedMonth < maxMonth

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = monthLabel,
                modifier = Modifier.weight(1f),
                color = ColorPalette.neutral383838,
                fontSize = 18.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow callbacks do no bounds check of their own; they rely on the enabled
                // flags computed above.
                PublisherMonthNavIcon(
                    iconRes = R.drawable.ic_arrow_left,
                    enabled = canGoPrevious,
                    onClick = { onMonthChange(displayedMonth.minusMonths(1)) },
                )
                PublisherMonthNavIcon(
                    iconRes = R.drawable.ic_arrow_right,
                    enabled = canGoNext,
                    onClick = { onMonthChange(displayedMonth.plusMonths(1)) },
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each label gets an equal-weight column. The grid below always uses seven columns, so
            // the header lines up with it only when the string array has seven entries.
            weekdayLabels.forEach { day ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = day,
                        color = ColorPalette.taskQuickCreateCalendarWeekday,
                        fontSize = 14.sp,
                        lineHeight = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.7.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Composing one extra page on each side keeps the neighbouring months ready while swiping.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            beyondViewportPageCount = 1,
        ) { page ->
            PublisherMonthDayGrid(
                yearMonth = minMonth.plusMonths(page.toLong()),
                today = today,
                selected = selected,
                minDate = effectiveMin,
                maxDate = effectiveMax,
                onSelectDay = onSelectDay,
            )
        }
    }
}

/**
 * A disabled arrow ignores taps and is drawn at 35% alpha of the normal tint.
 */
@Composable
private fun PublisherMonthNavIcon(
    @DrawableRes iconRes: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val arrowInteractionSource = remember { MutableInteractionSource() }
    Icon(
        painter = painterResource(id = iconRes),
        contentDescription = null,
        modifier = Modifier
            .size(16.dp)
            .clickable(
                interactionSource = arrowInteractionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        tint = if (enabled) {
            ColorPalette.taskQuickCreateCalendarWeekday
        } else {
            ColorPalette.taskQuickCreateCalendarWeekday.copy(alpha = 0.35f)
        },
    )
}

/**
 * Fills a fixed 6×7 grid. Slot row*7+col becomes a day number by subtracting the first column, and
 * slots outside 1..daysInMonth become blank spacers. For example, a month starting on Wednesday
 * has firstColumn 3, so row 0, column 3 gives 0 + 3 - 3 + 1 = day 1.
 */
@Composable
private fun PublisherMonthDayGrid(
    yearMonth: YearMonth,
    today: LocalDate,
    selected: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    onSelectDay: (LocalDate) -> Unit,
) {
    val firstOfMonth = yearMonth.atDay(1)
    val firstColumn = sundayFirstColumn(firstOfMonth)
    val daysInMonth = yearMonth.lengthOfMonth()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until PUBLISHER_DAY_ROW_COUNT) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (col in 0 until 7) {
                    val dayNum = row * 7 + col - firstColumn + 1
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (dayNum in 1..daysInMonth) {
                            val date = yearMonth.atDay(dayNum)
                            // Both bounds are inclusive, so the minimum and maximum days
                            // themselves can be chosen.
                            val enabled = !date.isBefore(minDate) && !date.isAfter(maxDate)
                            PublisherDayCell(
                                date = date,
                                today = today,
                                selected = selected,
                                enabled = enabled,
                                onClick = { if (enabled) onSelectDay(date) },
                            )
                        } else {
                            Spacer(Modifier.size(PublisherDayCellSize))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Selection takes priority over today for colour and shape. The disabled state only dims the text,
 * so today's background still shows when today is out of range.
 */
@Composable
private fun PublisherDayCell(
    date: LocalDate,
    today: LocalDate,
    selected: LocalDate,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    val isToday = date.isEqual(today)
    val isSelected = date.isEqual(selected)
    val textColor = when {
        isSelected -> ColorPalette.white
        !enabled -> ColorPalette.neutral383838.copy(alpha = 0.2f)
        else -> ColorPalette.neutral383838
    }
    val bgColor = when {
        isSelected -> ColorPalette.theme
        isToday && !isSelected -> ColorPalette.taskQuickCreateCalendarTodayCellBg
        else -> Color.Transparent
    }
    // Selected and today cells are circles. Other cells have a transparent background, so their
    // rounded shape only clips the click area.
    val shape = when {
        isSelected -> CircleShape
        isToday && !isSelected -> CircleShape
        else -> PublisherDayCellShape
    }
    val dayCellInteractionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(PublisherDayCellSize)
            .clip(shape)
            .background(bgColor)
            .clickable(
                interactionSource = dayCellInteractionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Only today's cell in a "zh" locale replaces its number; every other cell, and every cell
        // in other locales, shows the day of the month.
        val label = when {
            isToday && locale.language == "zh" -> "\u4eca" // 今
            else -> date.dayOfMonth.toString()
        }
        Text(
            text = label,
            color = textColor,
            fontSize = 16.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PublisherCalendarBottomSheetPreview() {
    NookclientTheme {
        // 弹窗的 visible 由上层状态控制
    }
}

/**
 * Maps the ISO day value to a Sunday-first column: Sunday gives 0, Monday 1, and so on up to
 * Saturday at 6.
 */
private fun sundayFirstColumn(firstOfMonth: LocalDate): Int {
    val w = firstOfMonth.dayOfWeek.value // Monday=1 .. Sunday=7
    return if (w == 7) 0 else w
}

/**
 * Counts whole months between the first days of the two months; the result is negative when `to`
 * is earlier than `from`.
 */
private fun monthsBetween(
    from: YearMonth,
    to: YearMonth,
): Int = ChronoUnit.MONTHS.between(from.atDay(1), to.atDay(1)).toInt()

/**
 * The "zh" branch builds the year, a space, the month number and a suffix character. Other locales
 * get the full localized month name followed by the year.
 */
private fun formatPublisherYearMonth(ym: YearMonth, locale: Locale): String {
    if (locale.language == "zh") {
        return "${ym.year} ${ym.monthValue}\u6708" // 月
    }
    val pattern = DateTimeFormatter.ofPattern("MMMM uuuu", locale)
    return ym.format(pattern)
}

/**
 * delta is the signed day count from today to the selection. For example, a selection three days
 * ahead gives delta 3 and "in 3 days". Past values appear only when the caller's minimum is before
 * today.
 */
private fun formatPublisherSelectedDateTip(selected: LocalDate, today: LocalDate, locale: Locale): String {
    val delta = ChronoUnit.DAYS.between(today, selected).toInt()
    // Uses the same formatter as the public chip function, so the tip and the chip show the date
    // the same way.
    val baseDate = formatTaskQuickCreateCustomDateChip(selected, locale)
    if (locale.language == "zh") {
        // These Chinese phrases cover the same four cases, in the same order, as the English
        // branch below.
        val rel = when {
            delta == 0 -> "今天"
            delta == 1 -> "明天"
            delta > 0 -> "${delta}天后"
            else -> "${-delta}天前"
        }
        return "已选择 $baseDate（$rel）"
    }
    val rel = when {
        delta == 0 -> "today"
        delta == 1 -> "tomorrow"
        delta > 0 -> "in $delta days"
        else -> "${-delta} days ago"
    }
    return "Selected $baseDate ($rel)"
}

/**
 * In a "zh" locale the result is the month number and day number, each followed by its suffix
 * character. Other locales get the abbreviated month name and the day, for example "Mar 5".
 */
fun formatTaskQuickCreateCustomDateChip(
    date: LocalDate,
    locale: Locale,
): String =
    if (locale.language == "zh") {
        "${date.monthValue}\u6708${date.dayOfMonth}\u65e5" // M月D日
    } else {
        val pattern = DateTimeFormatter.ofPattern("MMM d", locale)
        date.format(pattern)
    }

/**
 * This default forward window is read when no maxDate is given; 120 months is ten years.
 */
private const val PUBLISHER_DEFAULT_FORWARD_MONTHS = 120L
