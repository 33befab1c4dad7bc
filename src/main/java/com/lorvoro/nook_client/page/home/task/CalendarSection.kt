/*
 * Draws a horizontally scrolling date strip in Jetpack Compose, one cell per day from an inclusive
 * start date to an end date, with the selected day tinted and marked by a dot.
 * calculateCalendarScale turns the screen's short side into one factor that multiplies every
 * design-size constant, so the bar, gaps and fonts grow or shrink together. CalendarSection builds
 * the day list, sizes cells so exactly seven fill the visible width, and runs two effects that
 * center the selected day. One is an animated scroll whenever the selection or geometry changes;
 * the other is a frame-by-frame smoothstep scroll when the caller raises a trigger counter.
 * DayCell renders each day and reports taps through onDateSelected, while the caller owns the
 * selected date and may supply the ScrollState.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * 日历条：按 414 宽设计稿尺寸，随屏幕短边等比缩放。
 * 白底 alpha 0.74、左右边距 16、圆角 28、高度 72、阴影 26，可视区 7 格，可左右滑动选择日期。
 */
private const val DESIGN_WIDTH = 414f
/**
 * Divisor for the scale: a short side of 375dp gives factor 1, so the DESIGN_ values below are dp
 * or sp at that width.
 */
private const val SCALE_BASIS = 375f
/** 短边参与缩放的上限（dp） */
private const val SCALE_SHORT_SIDE_CAP = 430f
private const val DESIGN_BAR_HEIGHT = 72f
private const val DESIGN_BAR_CORNER = 28f
private const val DESIGN_H_PADDING = 16f
private const val DESIGN_BAR_INNER_H = 12f
private const val DESIGN_CELL_SPACING = 6f
private const val DESIGN_LABEL_FONT = 10f
private const val DESIGN_DAY_FONT = 16f
private const val DESIGN_DAY_LINE_HEIGHT = 24f
/**
 * Negative spacing tightens the day digits, and it is scaled like every other size.
 */
private const val DESIGN_DAY_LETTER_SPACING = -0.45f
private const val DESIGN_DOT_SIZE = 6f
private const val DESIGN_LABEL_DATE_SPACING = 4f
private const val DESIGN_DATE_DOT_SPACING = 5f
private const val DESIGN_TOP_PADDING = 12f
private const val DESIGN_BOTTOM_PADDING = 8f
private const val DESIGN_SHADOW_ELEVATION = 26f
private val CALENDAR_BG = ColorPalette.white_alpha74
private val DAY_SELECTED = ColorPalette.theme
// 未选中状态为 alpha 0.5 的黑色
private val DAY_UNSELECTED = Color.Black.copy(alpha = 0.5f)
private val CALENDAR_BORDER = Color.White
private val CALENDAR_SHADOW = ColorPalette.profileItemDivider

/**
 * 根据屏幕最短边（dp）计算缩放比例，等比放大/缩小。
 */
fun calculateCalendarScale(screenWidthDp: Int, screenHeightDp: Int): Float {
    // Example: a 360x800dp screen gives 360 / 375 = 0.96, while an 800x1280dp screen is capped at
    // 430 and gives about 1.147, so very large screens stop growing past that factor.
    val shortSideDp = minOf(screenWidthDp, screenHeightDp).toFloat()
    // 短边封顶 430 后按 375 基准缩放
    val effective = minOf(shortSideDp, SCALE_SHORT_SIDE_CAP)
    return effective / SCALE_BASIS
}

@Composable
fun CalendarSection(
    dateRangeStart: LocalDate,
    dateRangeEnd: LocalDate,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    /** 大于 0 且变化时，将选中日期平滑滚动至可视区居中 */
    scrollSelectedToCenterTrigger: Int = 0,
    scrollState: ScrollState = rememberScrollState(),
    modifier: Modifier = Modifier
) {
    // Inclusive list of every day from start through end, rebuilt only when either bound changes;
    // if start is after end, the list is empty and the row draws nothing.
    val dates = remember(dateRangeStart, dateRangeEnd) {
        val list = mutableListOf<LocalDate>()
        var d = dateRangeStart
        while (!d.isAfter(dateRangeEnd)) {
            list.add(d)
            d = d.plusDays(1)
        }
        list
    }
    // Read at each recomposition of this function, and each cell compares against it to choose the
    // today label.
    val today = LocalDate.now()

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp
    val scale = calculateCalendarScale(screenWidthDp, screenHeightDp)

    // Every size below is a design value times scale; at 0.96 the 72dp bar becomes about 69.1dp.
    val barHeight = (DESIGN_BAR_HEIGHT * scale).dp
    val barCorner = (DESIGN_BAR_CORNER * scale).dp
    val hPadding = (DESIGN_H_PADDING * scale).dp
    val barInnerH = (DESIGN_BAR_INNER_H * scale).dp
    val cellSpacing = (DESIGN_CELL_SPACING * scale).dp
    val labelFont = (DESIGN_LABEL_FONT * scale).sp
    val dayFont = (DESIGN_DAY_FONT * scale).sp
    val dayLineHeight = (DESIGN_DAY_LINE_HEIGHT * scale).sp
    val dayLetterSpacingSp = (DESIGN_DAY_LETTER_SPACING * scale).sp
    val dotSizeDp = (DESIGN_DOT_SIZE * scale).dp
    val labelDateGap = (DESIGN_LABEL_DATE_SPACING * scale).dp
    val dateDotGap = (DESIGN_DATE_DOT_SPACING * scale).dp
    val topPadding = (DESIGN_TOP_PADDING * scale).dp
    val bottomPadding = (DESIGN_BOTTOM_PADDING * scale).dp
    val shadowElevation = (DESIGN_SHADOW_ELEVATION * scale).dp
    val shape = RoundedCornerShape(barCorner)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = hPadding),
        contentAlignment = Alignment.Center
    ) {
        // indexOf returns -1 when the selected date is outside the range, and coercing it to 0
        // makes both effects center the first day instead.
        val selectedIndex = dates.indexOf(selectedDate).coerceAtLeast(0)
        // 去掉左右内边距后的可视宽度
        val contentWidth = (maxWidth - barInnerH * 2).coerceAtLeast(0.dp)
        // 可视区 7 格均分，格间 6 个间距
        val cellTotalWidth = (contentWidth - cellSpacing * 6).coerceAtLeast(0.dp)
        // Worked example at scale 1 on a 375dp-wide screen: maxWidth is 343 after the 16dp side
        // padding, content is 319, and the cells share 319 - 36 = 283, so each cell is about
        // 40.4dp and a cell plus its gap is about 46.4dp.
        val cellWidth = cellTotalWidth / 7
        // Widths are rounded to whole pixels here so both effects compute the same target from the
        // same numbers.
        val itemWidthPx = with(density) { (cellWidth + cellSpacing).roundToPx() }
        val cellWidthPx = with(density) { cellWidth.roundToPx() }
        val viewportWidthPx = with(density) { contentWidth.roundToPx() }.coerceAtLeast(1)

        // 选中项居中：滚动到 index * itemWidth - viewport / 2 + cellWidth / 2
        LaunchedEffect(selectedDate, dates.size, viewportWidthPx, itemWidthPx) {
            // Restarts whenever the selection, day count or measured sizes change. Example at 1px
            // per dp: index 10, item 46, viewport 319 and cell 40 give 460 - 159 + 20 = 321, which
            // is then clamped to the scroll range.
            if (selectedIndex >= 0 && selectedIndex < dates.size) {
                // A maxValue of 0 means all days fit without scrolling, so there is nothing to
                // center.
                val maxScroll = scrollState.maxValue
                if (maxScroll > 0) {
                    val targetScroll = (selectedIndex * itemWidthPx - viewportWidthPx / 2 + cellWidthPx / 2).coerceIn(0, maxScroll)
                    // Skipped when already at the target, so an unchanged position starts no 280ms
                    // tween.
                    if (scrollState.value != targetScroll) {
                        scrollState.animateScrollTo(targetScroll, animationSpec = tween(280))
                    }
                }
            }
        }

        // 前后切换时：用 scrollTo 多步平滑滚动至居中，按 smoothstep 插值
        LaunchedEffect(scrollSelectedToCenterTrigger, viewportWidthPx, itemWidthPx) {
            // A value of zero or less means no request, so the default parameter never scrolls.
            // This effect is not keyed on selectedDate, so it uses the selectedIndex from the
            // composition that launched it.
            if (scrollSelectedToCenterTrigger <= 0) return@LaunchedEffect
            val maxScroll = scrollState.maxValue
            if (maxScroll <= 0) return@LaunchedEffect
            val targetScroll = (selectedIndex * itemWidthPx - viewportWidthPx / 2 + cellWidthPx / 2).coerceIn(0, maxScroll)
            val startScroll = scrollState.value
            if (startScroll == targetScroll) return@LaunchedEffect
            val delta = targetScroll - startScroll
            val durationMs = 280L
            val frameDelayMs = 16L
            // 280 / 16 is 17 in integer division, so the motion takes 17 steps of one 16ms wait
            // each.
            val steps = (durationMs / frameDelayMs).toInt().coerceAtLeast(1)
            // Every step, including the first, is preceded by one 16ms wait.
            delay(frameDelayMs)
            for (step in 1..steps) {
                val t = step.toFloat() / steps
                // Smoothstep eases in and out: t = 0.5 gives 0.25 * 2 = 0.5, while the first step,
                // t = 1/17, moves only about 1% of delta.
                val progress = t * t * (3f - 2f * t)
                // toInt truncates toward zero, so intermediate positions can trail the curve by
                // under a pixel.
                val y = (startScroll + delta * progress).toInt().coerceIn(0, maxScroll)
                scrollState.scrollTo(y)
                if (step < steps) delay(frameDelayMs)
            }
            // A final exact scrollTo makes the strip end on targetScroll whatever the rounding of
            // the last step.
            scrollState.scrollTo(targetScroll)
        }

        // The shadow comes before the clip so it is drawn outside the rounded outline, and the
        // border stays 1dp at every scale.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .shadow(
                    elevation = shadowElevation,
                    shape = shape,
                    ambientColor = CALENDAR_SHADOW,
                    spotColor = CALENDAR_SHADOW
                )
                .clip(shape)
                .background(CALENDAR_BG)
                .border(1.dp, CALENDAR_BORDER, shape),
            contentAlignment = Alignment.TopStart
        ) {
            // Padding sits before horizontalScroll, so the inner inset stays fixed while the days
            // scroll inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight)
                    .padding(horizontal = barInnerH)
                    .horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.spacedBy(cellSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // Every day in the range is composed at once rather than lazily, so a long range
                // creates one cell per day.
                dates.forEach { date ->
                    val isSelected = date == selectedDate
                    val isToday = date == today
                    DayCell(
                        date = date,
                        isSelected = isSelected,
                        isToday = isToday,
                        cellWidth = cellWidth,
                        labelSp = labelFont,
                        daySp = dayFont,
                        dayLineHeightSp = dayLineHeight,
                        dayLetterSpacingSp = dayLetterSpacingSp,
                        dotSizeDp = dotSizeDp,
                        labelDateSpacingDp = labelDateGap,
                        dateDotSpacingDp = dateDotGap,
                        topPaddingDp = topPadding,
                        bottomPaddingDp = bottomPadding,
                        onClick = { onDateSelected(date) }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one day as a top label, the day number, and either a dot or a blank of equal height, at
 * the width given by the parent.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    isSelected: Boolean,
    isToday: Boolean,
    cellWidth: Dp,
    labelSp: androidx.compose.ui.unit.TextUnit,
    daySp: androidx.compose.ui.unit.TextUnit,
    dayLineHeightSp: androidx.compose.ui.unit.TextUnit,
    dayLetterSpacingSp: androidx.compose.ui.unit.TextUnit,
    dotSizeDp: Dp,
    labelDateSpacingDp: Dp,
    dateDotSpacingDp: Dp,
    topPaddingDp: Dp,
    bottomPaddingDp: Dp,
    onClick: () -> Unit
) {
    // Label precedence: January 1 shows the year, any other first of a month shows the month
    // number with 月, today shows the task_calendar_today string, and all other days show a
    // one-character weekday; the lower line is always the day of the month.
    val (topLabel, dateText) = when {
        date.dayOfMonth == 1 && date.monthValue == 1 -> date.year.toString() to date.dayOfMonth.toString()
        date.dayOfMonth == 1 -> "${date.monthValue}月" to date.dayOfMonth.toString()
        isToday -> stringResource(R.string.task_calendar_today) to date.dayOfMonth.toString()
        else -> date.dayOfWeek.toChineseWeekShort() to date.dayOfMonth.toString()
    }
    // Both lines share the same selected and unselected colors.
    val topLabelColor = if (isSelected) DAY_SELECTED else DAY_UNSELECTED
    val dateTextColor = if (isSelected) DAY_SELECTED else DAY_UNSELECTED
    // clickable comes after padding, so the top and bottom padding lie outside the touch area, and
    // a null indication means a tap shows no ripple.
    Column(
        modifier = Modifier
            .width(cellWidth)
            .padding(top = topPaddingDp, bottom = bottomPaddingDp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A line height equal to the font size keeps the label box only as tall as the font.
        Text(
            text = topLabel,
            color = topLabelColor,
            fontSize = labelSp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = labelSp
        )
        Spacer(modifier = Modifier.height(labelDateSpacingDp))
        Text(
            text = dateText,
            color = dateTextColor,
            fontSize = daySp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
            letterSpacing = dayLetterSpacingSp,
            lineHeight = dayLineHeightSp
        )
        if (isSelected) {
            Box(
                modifier = Modifier
                    .padding(top = dateDotSpacingDp)
                    .size(dotSizeDp),
                contentAlignment = Alignment.TopStart
            ) {
                // The radius is half the smaller side, so the circle fills the scaled dot box.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = DAY_SELECTED,
                        radius = size.minDimension / 2f,
                        center = center
                    )
                }
            }
        } else {
            // Reserves the same gap and height as the dot, so selected and unselected cells have
            // equal height and the row does not shift.
            Spacer(modifier = Modifier.padding(top = dateDotSpacingDp).height(dotSizeDp))
        }
    }
}

/**
 * Maps each weekday to its one-character Chinese short form, with Sunday as 日; the when covers all
 * seven values, so no else branch is needed.
 */
private fun java.time.DayOfWeek.toChineseWeekShort(): String = when (this) {
    java.time.DayOfWeek.MONDAY -> "一"
    java.time.DayOfWeek.TUESDAY -> "二"
    java.time.DayOfWeek.WEDNESDAY -> "三"
    java.time.DayOfWeek.THURSDAY -> "四"
    java.time.DayOfWeek.FRIDAY -> "五"
    java.time.DayOfWeek.SATURDAY -> "六"
    java.time.DayOfWeek.SUNDAY -> "日"
}
