/*
 * Renders an assistant chat message's plan card in one of three mutually exclusive forms, chosen
 * in order: a stopped/error notice, a loading placeholder, or the full plan. TimelineCardCell
 * reads message.timelineCard and dispatches to TimelineCardStopped, TimelineCardLoading, or its
 * own ready layout, returning early after the first match. The ready layout keeps the selected day
 * and the calendar's visibility as local Compose state, and builds the day strip with DayItem and
 * the task list with TimelineTaskRow. User actions (replan, add to plan, new start date) are
 * passed to the caller's callbacks rather than changing the card, so the card only changes when a
 * new message is supplied.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.TimelineTaskItem
import com.lorvoro.nook_client.ui.components.PublisherCalendarBottomSheet
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.R
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Chat timeline plan card.
 *
 * ## States
 * - **Stopped** (systemCallCmd "Stop" or "Error"):
 *   a single text block with the stop hint or the error message.
 * - **Loading** (not [ChatMessage.isHistory], and [ChatMessage.status] == [MessageStatus.Sending]
 *   or days empty): "Generating plan" + elapsed seconds + shimmer placeholder bars.
 * - **Ready**: card with title, start date (opens a calendar), replan action,
 *   day strip 1–7 and the selected day's tasks with rewards/estimated time.
 */
@Composable
fun TimelineCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onReplan: (messageId: String) -> Unit = {},
    onAddToPlan: (messageId: String) -> Unit = {},
    onSeriesStartDateChanged: (LocalDate) -> Unit = {},
    onViewTask: () -> Unit = {},
) {
    // A message without a timeline card composes nothing at all, not even padding.
    val timeline = message.timelineCard ?: return
    val scale = LocalScreenScale.current
    val stoppedLabel = stringResource(R.string.chat_timeline_stop_hint)
    val errorLabel = stringResource(R.string.chat_timeline_error_default)
    val replanSubtitle = stringResource(R.string.chat_timeline_replan)

    // The stopped check runs before the loading check, so a Stop or Error command wins even while
    // the message is still Sending or has no days.
    if (timeline.systemCallCmd == "Stop" || timeline.systemCallCmd == "Error") {
        // For "Error", a blank or null server message falls back to the default error string;
        // "Stop" always shows the fixed stop hint.
        val errorHint = when (timeline.systemCallCmd) {
            "Error" -> timeline.systemCallMsg?.takeIf { it.isNotBlank() } ?: errorLabel
            "Stop" -> stoppedLabel
            else -> ""
        }
        TimelineCardStopped(text = errorHint, modifier = modifier)
        return
    }

    // ── Loading state ─────────────────────────────────────────────────
    if (!message.isHistory && (message.status == MessageStatus.Sending || timeline.days.isEmpty())) {
        // A live message stays in the loading form until it leaves Sending and has at least one
        // day; both conditions must clear before the ready card appears.
        TimelineCardLoading(message = message, modifier = modifier)
        return
    }

    // Reached only for history messages with no days, which the loading branch excludes, so a
    // history card without days renders nothing instead of spinning forever.
    if (timeline.days.isEmpty()) return

    // ── Ready state ───────────────────────────────────────────────────
    val firstDay = timeline.days.firstOrNull()?.day ?: 1
    // Starts on the first entry's day number, not necessarily 1: with days [3, 5] the strip opens
    // on day 3; an empty days list cannot reach here, so the fallback 1 is not used.
    var selectedDay by remember { mutableIntStateOf(firstDay) }
    // Null when the selected number has no matching entry, in which case no task rows are drawn.
    val activeDayData = timeline.days.find { it.day == selectedDay }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp)
            .padding(bottom = (16 * scale).dp),
    ) {

        // ── Plan card: header (title + start date, replan) ───────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    26.dp,
                    RoundedCornerShape((24 * scale).dp),
                    ambientColor = ColorPalette.profileItemDivider,
                    spotColor = ColorPalette.profileItemDivider,
                )
                .clip(RoundedCornerShape((24 * scale).dp))
                .background(ColorPalette.white_alphaBD)
                .padding((24 * scale).dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weight lets the title column take all width left over after the action row
                // on the right is measured.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = timeline.title,
                        color = ColorPalette.textPrimary,
                        fontSize = (16 * scale).sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = (22.5f * scale).sp,
                    )
                    Spacer(modifier = Modifier.height((4 * scale).dp))
                    // Captured once per composition, so a card left on screen past midnight keeps
                    // comparing against the earlier date.
                    val today = remember { LocalDate.now() }
                    // Falls back to today when the start date is missing or malformed
                    val seriesStart = remember(timeline.seriesStartDate) {
                        // LocalDate.parse accepts only ISO-8601 year-month-day text; any other
                        // format throws and is absorbed by runCatching.
                        runCatching { LocalDate.parse(timeline.seriesStartDate) }.getOrNull() ?: today
                    }
                    val showTimelineCalendar = remember { mutableStateOf(false) }
                    // Both templates receive month and day; only the surrounding wording differs
                    // when the start date is today.
                    val subtitle = if (seriesStart == today) {
                        stringResource(
                            R.string.chat_timeline_subtitle_today_template,
                            seriesStart.monthValue,
                            seriesStart.dayOfMonth,
                        )
                    } else {
                        stringResource(
                            R.string.chat_timeline_subtitle_date_template,
                            seriesStart.monthValue,
                            seriesStart.dayOfMonth,
                        )
                    }
                    // The prefix, icon and date together form one tap target; indication = null
                    // suppresses the ripple.
                    Row(
                        modifier = Modifier
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { showTimelineCalendar.value = true },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.chat_timeline_subtitle_prefix),
                            color = ColorPalette.planSubtitle,
                            fontSize = (12 * scale).sp,
                        )
                        Spacer(modifier = Modifier.width((4 * scale).dp))
                        Image(
                            painter = painterResource(R.drawable.ic_chat_timeline_calendar),
                            contentDescription = null,
                            modifier = Modifier.size((10 * scale).dp),
                        )
                        Spacer(modifier = Modifier.width((4 * scale).dp))
                        Text(
                            text = subtitle,
                            color = ColorPalette.theme,
                            fontSize = (12 * scale).sp,
                        )
                    }
                    // The sheet is always composed and shown or hidden by the flag; minDate =
                    // today prevents picking past start dates, and seriesStart only changes after
                    // the caller supplies a message with a new seriesStartDate.
                    PublisherCalendarBottomSheet(
                        visible = showTimelineCalendar.value,
                        initialDate = seriesStart,
                        minDate = today,
                        onDismiss = { showTimelineCalendar.value = false },
                        onConfirm = { picked ->
                            onSeriesStartDateChanged(picked)
                            showTimelineCalendar.value = false
                        },
                    )
                }
                // Replan and add-to-plan actions are hidden for history messages, for an
                // "Expanded" command, and once the plan is accepted; all three conditions must be
                // false to show them.
                if (!message.isHistory &&
                    timeline.systemCallCmd != "Expanded" &&
                    !timeline.isAccept
                ) {
                    Row(
                        modifier = Modifier
                            .height((22.5f * scale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Passes the message id so the caller can tell which card requested the
                        // new plan.
                        Text(
                            text = replanSubtitle,
                            color = ColorPalette.black_alpha4D,
                            fontSize = (12 * scale).sp,
                            letterSpacing = (0.6f * scale).sp,
                            modifier = Modifier.clickable { onReplan(message.id) },
                        )
                        Spacer(modifier = Modifier.width((12 * scale).dp))
                        // Accepting the plan from the card itself (the round tag offers the same).
                        Text(
                            text = stringResource(R.string.chat_timeline_add_to_plan),
                            color = ColorPalette.theme,
                            fontSize = (12 * scale).sp,
                            letterSpacing = (0.6f * scale).sp,
                            modifier = Modifier.clickable { onAddToPlan(message.id) },
                        )
                    }
                }
            }

            // Same scaled gap as below the day strip, keeping header, strip and tasks evenly
            // spaced.
            Spacer(modifier = Modifier.height((16 * scale).dp))

            // ── Day strip 1–7 + selected day's tasks ─────────────────
            val availableDays = timeline.days.map { it.day }.toSet()

            // Always draws seven slots regardless of how many days the plan has; a day number
            // outside 1..7 gets no slot, though its tasks still show if it was the first entry.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                for (dayNum in 1..7) {
                    // With days [1, 3, 5], slots 2, 4, 6 and 7 are drawn disabled and ignore taps.
                    val isEnabled = dayNum in availableDays
                    DayItem(
                        day = dayNum,
                        isSelected = dayNum == selectedDay,
                        enabled = isEnabled,
                        onClick = { if (isEnabled) selectedDay = dayNum },
                    )
                }
            }

            Spacer(modifier = Modifier.height((16 * scale).dp))

            // A day with an empty task list draws nothing below the strip.
            activeDayData?.tasks?.forEachIndexed { index, task ->
                TimelineTaskRow(task = task)
                // Spacers go only between rows: three tasks get gaps after index 0 and 1, none
                // after the last.
                if (index < activeDayData.tasks.size - 1) {
                    Spacer(modifier = Modifier.height((12 * scale).dp))
                }
            }
        }
    }
}

// ── Loading state (Generating + elapsed + shimmer) ────────────────────

@Composable
private fun TimelineCardLoading(
    message: ChatMessage,
    modifier: Modifier = Modifier,
) {
    // Re-checks the card so the private function can be called without the dispatcher's
    // guarantees.
    val timeline = message.timelineCard ?: return
    val scale = LocalScreenScale.current

    val generatingLabel = stringResource(R.string.chat_timeline_generating_plan)
    val startTime = timeline.loadingStartTime
    // Seeded with the current elapsed time so the first frame is already right, e.g. a start 4 700
    // ms ago shows 4s rather than 0s.
    val elapsedSeconds = remember { mutableLongStateOf((System.currentTimeMillis() - startTime) / 1000) }
    // Keyed on startTime so a new start restarts the ticker; the loop is cancelled at delay when
    // this composable leaves composition.
    LaunchedEffect(startTime) {
        while (true) {
            // Recomputed from the wall clock each tick instead of incremented, so skipped or late
            // ticks do not drift; integer division floors, so 9 999 ms shows 9s.
            elapsedSeconds.longValue = (System.currentTimeMillis() - startTime) / 1000
            delay(1000)
        }
    }

    // One transition drives all three bars, keeping their highlights in step.
    val shimmerTransition = rememberInfiniteTransition(label = "shimmer")
    // Moves from -1 to 2 over 1200 ms and jumps back, so the highlight starts off the left edge
    // and ends past the right.
    val shimmerOffset by shimmerTransition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerOffset",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = 0.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = ColorPalette.neutralCb_alpha80,
                    shape = RoundedCornerShape((24 * scale).dp),
                )
                .clip(RoundedCornerShape((24 * scale).dp))
                .background(Color.Transparent)
                .padding((15 * scale).dp),
        ) {
            // SpaceBetween pins the label to the start and the elapsed counter to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = generatingLabel,
                    color = Color(0xCC8C8C8C),
                    fontSize = (14 * scale).sp,
                    lineHeight = (20 * scale).sp,
                )
                Text(
                    text = "${elapsedSeconds.longValue}s",
                    color = Color(0xCC8C8C8C),
                    fontSize = (12 * scale).sp,
                )
            }

            Spacer(modifier = Modifier.height((16 * scale).dp))
            ShimmerBar(shimmerOffset = shimmerOffset, fraction = 1f)
            Spacer(modifier = Modifier.height((12 * scale).dp))
            ShimmerBar(shimmerOffset = shimmerOffset, fraction = 1f)
            Spacer(modifier = Modifier.height((12 * scale).dp))
            ShimmerBar(shimmerOffset = shimmerOffset, fraction = 0.6f)
        }
    }
}

/**
 * Draws one grey pill whose gradient position follows shimmerOffset; fraction sets its width
 * relative to the parent.
 */
@Composable
private fun ShimmerBar(
    shimmerOffset: Float,
    fraction: Float,
) {
    val scale = LocalScreenScale.current
    // The gradient band is always 600 px wide and slides by 600 px per unit of offset: at -1 it
    // spans -600..0, at 0.5 it spans 300..900.
    val shimmerBrush = Brush.linearGradient(
        colorStops = arrayOf(
            0f to Color(0xFFEBEBEB),
            0.5f to Color(0xFFD9D9D9),
            1f to Color(0xFFEBEBEB),
        ),
        start = Offset(shimmerOffset * 600f, 0f),
        end = Offset((shimmerOffset + 1f) * 600f, 0f),
    )
    // fillMaxWidth(0.6f) on the last bar makes it shorter, like the last line of a paragraph.
    Box(
        modifier = Modifier
            .fillMaxWidth(fraction)
            .height((17 * scale).dp)
            .clip(RoundedCornerShape(9999.dp))
            .background(shimmerBrush),
    )
}

/**
 * Shows the stop hint or error text in a bordered white box with the same outer padding as the
 * loading card, so switching between the two does not shift the layout.
 */
@Composable
private fun TimelineCardStopped(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Padding, border and radius match TimelineCardLoading so both placeholder forms line up.
    val scale = LocalScreenScale.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = 0.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = ColorPalette.neutralCb_alpha80,
                    shape = RoundedCornerShape((24 * scale).dp),
                )
                .clip(RoundedCornerShape((24 * scale).dp))
                .background(Color.White)
                .padding((15 * scale).dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = text,
                color = ColorPalette.textPrimary,
                fontSize = (14 * scale).sp,
                lineHeight = (20 * scale).sp,
            )
        }
    }
}

// ── DayItem ───────────────────────────────────────────────────────────

@Composable
private fun DayItem(
    day: Int,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val scale = LocalScreenScale.current
    // The label is the same resource for every slot; only the number below it changes per day.
    val dayLabel = stringResource(R.string.chat_timeline_day_label)
    val activeColor = ColorPalette.theme
    val disabledColor = ColorPalette.textPrimary.copy(alpha = 0.08f)
    // Selection takes priority over enabled, so a selected slot is always drawn in the theme
    // colour.
    val labelColor = when {
        isSelected -> activeColor
        !enabled -> disabledColor
        else -> ColorPalette.textPrimary.copy(alpha = 0.5f)
    }

    // Disabled slots get no clickable at all, so they show no ripple and expose no click action,
    // in addition to the guard in the caller's lambda.
    val clickModifier = if (enabled) {
        Modifier.clickable(onClick = onClick)
    } else Modifier

    // then(clickModifier) comes before padding so the tap area includes the horizontal padding.
    Column(
        modifier = Modifier
            .then(clickModifier)
            .padding(horizontal = (4 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = dayLabel,
            color = labelColor,
            fontSize = (10 * scale).sp,
        )
        Text(
            text = "$day",
            color = if (isSelected) activeColor else labelColor,
            fontSize = (16 * scale).sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = (-0.45f * scale).sp,
            lineHeight = (24 * scale).sp,
        )
        // The selected branch adds 2 + 6 scaled dp and the other adds 8, so every slot has the
        // same height and the row does not jump when the selection moves.
        if (isSelected) {
            Spacer(modifier = Modifier.height((2 * scale).dp))
            Box(
                modifier = Modifier
                    .size((6 * scale).dp)
                    .clip(CircleShape)
                    .background(activeColor),
            )
        } else {
            Spacer(modifier = Modifier.height((8 * scale).dp))
        }
    }
}

// ── TimelineTaskRow ───────────────────────────────────────────────────

@Composable
private fun TimelineTaskRow(task: TimelineTaskItem) {
    val scale = LocalScreenScale.current
    val timeLabel = stringResource(R.string.task_plan_list_estimated_time)
    val rewardLabel = stringResource(R.string.task_plan_list_reward)

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 7 dp top padding puts the 6 dp bullet near the middle of the description's first 20
        // dp line.
        Box(
            modifier = Modifier
                .padding(top = (7 * scale).dp)
                .size((6 * scale).dp)
                .clip(CircleShape)
                .background(Color(0xFFC7C7C7)),
        )
        Spacer(modifier = Modifier.width((10 * scale).dp))

        Column(modifier = Modifier) {
            Text(
                text = task.desc,
                color = ColorPalette.textPrimary,
                fontSize = (14 * scale).sp,
                lineHeight = (20 * scale).sp,
            )

            Spacer(modifier = Modifier.height((8 * scale).dp))

            // FlowRow moves the reward pill to a new line when the time and reward pills do not
            // fit side by side.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy((12 * scale).dp),
                verticalArrangement = Arrangement.spacedBy((8 * scale).dp),
            ) {
                // A blank estimate hides the whole time pill, label included.
                if (task.estimatedTime.isNotBlank()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy((4 * scale).dp),
                    ) {
                        Text(
                            text = timeLabel,
                            color = ColorPalette.textPrimary,
                            fontSize = (12 * scale).sp,
                        )
                        Box(
                            modifier = Modifier
                                .height((29 * scale).dp)
                                .clip(RoundedCornerShape((52 * scale).dp))
                                .background(ColorPalette.planTimePillBg)
                                .padding(horizontal = (12 * scale).dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = task.estimatedTime,
                                color = ColorPalette.planTimeValue,
                                fontSize = (12 * scale).sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }

                // An empty reward list hides the reward pill, so a task with neither estimate nor
                // rewards shows only its description and the spacer.
                if (task.rewards.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy((4 * scale).dp),
                    ) {
                        Text(
                            text = rewardLabel,
                            color = ColorPalette.textPrimary,
                            fontSize = (12 * scale).sp,
                        )
                        // All rewards are shown as a single energy total: amounts 5 and 10 display
                        // as 15, whatever kinds the individual rewards are.
                        val energyTotal = task.rewards.sumOf { it.amount }
                        Box(
                            modifier = Modifier
                                .height((29 * scale).dp)
                                .clip(RoundedCornerShape((52 * scale).dp))
                                .background(ColorPalette.planRewardPillBg)
                                .padding(horizontal = (12 * scale).dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy((2 * scale).dp),
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.ic_reward_energy),
                                    contentDescription = null,
                                    modifier = Modifier.size((14 * scale).dp),
                                )
                                // The total is formatted through a string resource, so its
                                // placement and units come from the localized template.
                                Text(
                                    text = stringResource(
                                        R.string.chat_timeline_reward_energy_amount,
                                        energyTotal,
                                    ),
                                    color = ColorPalette.planRewardGreen,
                                    fontSize = (12 * scale).sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
