/*
 * Builds the Compose chat screen for the assistant: a top bar with a dropdown menu, a scrolling
 * area with a greeting, task recommendations and the chat, and a bottom input bar whose look
 * depends on focus. NokiScreen holds the screen state. It reads chat items and send errors from an
 * optional NokiViewModel; when none is passed, it keeps sent text in a local list, and submitInput
 * routes typed text to one of the two. Each AI item passes through ChatMessageRow, which shows the
 * analysis while streaming, then a timed planning phase, then the day-by-day planning card. A
 * keyed effect scrolls to the bottom as content changes.
 */
package com.lorvoro.nook_client.noki

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lorvoro.nook_client.noki.chat.ChatItem
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import com.lorvoro.nook_client.baselib.picker.PickerMediaType
import com.lorvoro.nook_client.baselib.picker.PickerMode
import com.lorvoro.nook_client.baselib.picker.filePickerLauncher
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import kotlinx.coroutines.flow.StateFlow
import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alibaba.android.arouter.launcher.ARouter
import androidx.compose.ui.text.style.TextOverflow

// Expandable card showing the task analysis; the header row toggles the analysis text.
@Composable
private fun TaskAnalysisCard(
    analysisText: String,
    durationSec: Int,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Icon on the left, then a weighted column that takes the remaining width, so long analysis
    // text wraps instead of widening the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(R.drawable.noki_loading),
            contentDescription = stringResource(R.string.noki_assistant_content_description),
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole header row is the tap target, including the empty space from the weighted
            // spacer. The card keeps no state of its own and relies on the caller flipping
            // expanded in onToggleExpand.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggleExpand),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The template resource receives durationSec as its format argument.
                Text(
                    text = stringResource(R.string.noki_task_analysis_title_template, durationSec),
                    color = ColorPalette.white_alpha80,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = "√",
                    color = ColorPalette.nokiTaskAnalysisCheck,
                    fontSize = 14.sp,
                )
                // The weighted spacer pushes the arrow to the far right edge of the header.
                Spacer(modifier = Modifier.weight(1f))
                // The arrow follows the expanded flag passed in, not any local state.
                Text(
                    text = if (expanded) "▼" else "▶",
                    color = ColorPalette.white_alpha60,
                    fontSize = 10.sp,
                )
            }
            // When collapsed, the analysis body is left out of composition entirely rather than
            // hidden.
            if (expanded) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The accent bar is measured on its own with a 24 dp minimum height, so it
                    // does not stretch to match a taller text block beside it.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .heightIn(min = 24.dp)
                            .background(ColorPalette.nokiTaskAnalysisBorder),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Blank analysisText, such as an empty string or only spaces, is replaced by
                    // the placeholder resource, so an expanded card never shows an empty body.
                    Text(
                        text = analysisText.ifBlank {
                            stringResource(R.string.noki_default_analysis_placeholder)
                        },
                        modifier = Modifier.weight(1f),
                        color = ColorPalette.white_alpha80,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

// Row with a planning border, then either the title or the planning
// indicator text, followed by a progress indicator while planning.
@Composable
fun TaskPlanningOrTitleRow(
    isPlanningInProgress: Boolean,
    title: String,
    modifier: Modifier = Modifier,
) {
    // Both states share the same bar and text slot. Flipping isPlanningInProgress swaps the text
    // and its color in place, and only adds or removes the trailing spinner.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 20.dp)
                .background(ColorPalette.nokiTaskPlanningBorder),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = if (isPlanningInProgress) stringResource(R.string.noki_online_planning_indicator) else title,
            color = if (isPlanningInProgress) ColorPalette.white_alpha60 else ColorPalette.textPrimary,
            fontSize = 14.sp,
        )
        // The spinner and its spacer exist only while planning, so the finished title row ends
        // right after the text.
        if (isPlanningInProgress) {
            Spacer(modifier = Modifier.width(8.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = ColorPalette.textPrimary,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * タスク計画カード：日ごとの展開トグル、タスク、スキルタグ、説明を表示する。
 */
@Composable
private fun TaskPlanningCard(
    days: List<TaskPlanningDayDetail>,
    expandedDayNumbers: Set<Int>,
    onToggleDay: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Lays out one section per entry in days, then a fixed hint line. With an empty list only the
    // hint appears.
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // A divider goes before every day except the first, so n days give n − 1 dividers; the
        // seven default days give six.
        days.forEachIndexed { index, day ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(ColorPalette.nokiTaskPlanningDivider)
                )
            }
            // Expansion is looked up by dayNumber, not list position, so two entries with the same
            // dayNumber open and close together.
            val expanded = day.dayNumber in expandedDayNumbers
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Fixed 45 dp header. The click passes dayNumber back to the caller, which owns
                // the expanded set.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(45.dp)
                        .clickable { onToggleDay(day.dayNumber) },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Day${day.dayNumber} ${day.theme}",
                        color = ColorPalette.white_alpha60,
                        fontSize = 14.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When collapsed this text is empty, so only the arrow shows on the right.
                        Text(
                            text = if (expanded) stringResource(R.string.noki_collapse_trailing_space) else "",
                            color = ColorPalette.white_alpha60,
                            fontSize = 14.sp
                        )
                        Text(
                            text = if (expanded) "へ" else "▶",
                            color = ColorPalette.white_alpha60,
                            fontSize = 12.sp
                        )
                    }
                }
                // Only an expanded day composes its task list.
                if (expanded) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .heightIn(min = 24.dp)
                                .background(ColorPalette.nokiTaskPlanningDivider)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // Each task gets a small round bullet, the title, an optional tag row
                            // and an optional description, with 4 dp vertical padding between
                            // tasks.
                            day.tasks.forEach { task ->
                                Row(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The 8 dp top padding moves the 4 dp dot down so it lines up
                                    // with the first line of the title, whose line height is 20
                                    // sp.
                                    Box(
                                        modifier = Modifier
                                            .padding(top = 8.dp)
                                            .size(4.dp)
                                            .background(
                                                ColorPalette.nokiTaskPlanningDivider,
                                                RoundedCornerShape(50)
                                            )
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = task.title,
                                            color = ColorPalette.textPrimary,
                                            fontSize = 14.sp,
                                            lineHeight = 20.sp
                                        )
                                        // The tag row is skipped only for an empty list. A list
                                        // holding one empty string still renders a single tag made
                                        // of the prefix alone.
                                        if (task.skillTags.isNotEmpty()) {
                                            Row(
                                                modifier = Modifier.padding(top = 4.dp),
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // Tags sit 8 dp apart in a single row that does not
                                                // wrap, and each carries a symbol prefix in the same
                                                // Text.
                                                task.skillTags.forEach { tag ->
                                                    Text(
                                                        text = "⚡$tag",
                                                        color = ColorPalette.nokiSkillTagColor,
                                                        fontSize = 12.sp
                                                    )
                                                }
                                            }
                                        }
                                        // Empty or whitespace-only descriptions are dropped, so no
                                        // blank 6 dp gap appears under the title.
                                        if (task.description.isNotBlank()) {
                                            Text(
                                                text = task.description,
                                                modifier = Modifier.padding(top = 6.dp),
                                                color = ColorPalette.white_alpha60,
                                                fontSize = 12.sp,
                                                lineHeight = 18.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The hint follows the last day no matter how many days are expanded.
        Text(
            text = stringResource(R.string.noki_task_planning_hint),
            modifier = Modifier.padding(top = 16.dp),
            color = ColorPalette.white_alpha60,
            fontSize = 12.sp
        )
    }
}

/**
 * Two pill buttons of equal width: each takes weight 1f of the row, with 16 dp between them, and
 * each forwards its click straight to the matching callback.
 */
@Composable
private fun TaskPlanningActionButtons(
    onReplan: () -> Unit,
    onAddToTasks: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No clip is applied before clickable, so the press ripple covers the rectangular bounds
        // rather than only the pill shape.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .background(ColorPalette.nokiTaskPlanningActionButtonBg, RoundedCornerShape(50))
                .clickable(onClick = onReplan),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.noki_task_planning_replan),
                color = ColorPalette.textPrimary,
                fontSize = 15.sp
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .background(ColorPalette.nokiTaskPlanningActionButtonBg, RoundedCornerShape(50))
                .clickable(onClick = onAddToTasks),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.noki_task_planning_add_to_tasks),
                color = ColorPalette.textPrimary,
                fontSize = 15.sp
            )
        }
    }
}

/** Single list row: either a user bubble or an AI message with its task analysis and planning sections. */
@Composable
private fun ChatMessageRow(
    item: ChatItem,
    index: Int,
    userBubbleShape: RoundedCornerShape,
    aiBubbleShape: RoundedCornerShape,
    taskPlanningDays: List<TaskPlanningDayDetail>,
) {
    // User items render as a right-aligned bubble. AI items render as the analysis card followed
    // by planning sections, which are gated by the streaming flag and the timed planning phase.
    when (item) {
        is ChatItem.User -> {
            // Arrangement.End pushes the bubble to the right edge, and the bubble's width follows
            // its text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .background(ColorPalette.nokiUserMessageBubbleBg, userBubbleShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The text wraps inside the bubble, using the same size and line height as the
                    // local-mode bubble.
                    Text(
                        text = item.text,
                        color = ColorPalette.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
        }
        is ChatItem.Ai -> {
            // All four states are remembered with index as the key, so they belong to the list
            // position. A new index starts fresh, with analysis open and only Day 1 expanded.
            var analysisExpanded by remember(index) { mutableStateOf(true) }
            // The set holds dayNumber values, not list indexes, and Day 1 starts expanded.
            var selectedDays by remember(index) { mutableStateOf(setOf(1)) }
            var planningInProgress by remember(index) { mutableStateOf(false) }
            // Records that the timed planning phase has already run for this position, so it
            // cannot run a second time.
            var planningPhaseTriggered by remember(index) { mutableStateOf(false) }
            // Once streaming ends, show the planning-in-progress state for two seconds, only the first time.
            LaunchedEffect(index, item.isStreaming) {
                // The effect restarts whenever index or isStreaming changes, but the body acts
                // only for a finished item whose phase has not yet run.
                if (!item.isStreaming && !planningPhaseTriggered) {
                    planningPhaseTriggered = true
                    // Timeline once streaming ends: planningInProgress is true for 2000 ms, while
                    // the title row shows the indicator and spinner. It then turns false, which
                    // reveals the planning card and buttons.
                    planningInProgress = true
                    delay(2000L)
                    planningInProgress = false
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The analysis card is shown in every state, including while streaming, with
                // item.text as its body, so streamed text appears as it arrives.
                TaskAnalysisCard(
                    analysisText = item.text,
                    durationSec = 10,
                    expanded = analysisExpanded,
                    onToggleExpand = { analysisExpanded = !analysisExpanded },
                )
                // The title row appears as soon as streaming stops. During the planning phase it
                // shows the indicator instead of the title.
                if (!item.isStreaming) {
                    TaskPlanningOrTitleRow(
                        isPlanningInProgress = planningInProgress,
                        title = stringResource(R.string.noki_task_planning_title),
                    )
                }
                // The card and buttons need both conditions, so they appear only after the 2000 ms
                // phase ends.
                if (!item.isStreaming && !planningInProgress) {
                    // Every AI item receives the same taskPlanningDays list; only the expanded set
                    // differs per item.
                    TaskPlanningCard(
                        days = taskPlanningDays,
                        expandedDayNumbers = selectedDays,
                        onToggleDay = { dayNum ->
                            selectedDays = if (selectedDays.contains(dayNum)) {
                                // A day is removed when present and added otherwise. Starting from
                                // {1}, tapping Day 3 gives {1, 3}, then tapping Day 1 gives {3}.
                                // Each tap assigns a new immutable set, which is what the state
                                // notices.
                                selectedDays - dayNum
                            } else {
                                selectedDays + dayNum
                            }
                        },
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    TaskPlanningActionButtons(
                        onAddToTasks = { },
                        onReplan = { },
                        modifier = Modifier.padding(top = 20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Screen entry point. With a viewModel, chat items and send errors come from its StateFlows and
 * input is sent through it. With null, sent text stays only in localSentMessages and no error
 * toast can appear. onBack is wired to the top-left button.
 */
@Composable
fun NokiScreen(
    onBack: () -> Unit,
    onMenuClick: () -> Unit = {},
    viewModel: NokiViewModel? = null,
    modifier: Modifier = Modifier
) {
    // The context reads string resources for the default lists and serves as the navigation
    // context for the menu's report item.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Single-selection picker. Both the add box in the focused bar and the image button in the
    // unfocused bar launch it for images.
    val mediaPickerLauncher = filePickerLauncher(
        mode = PickerMode.Single,
        onResult = { uris -> if (uris.isNotEmpty()) { /* TODO: 处理加号选中的图片 */ } }
    )
    // Holds the field text; submitInput clears it through its callback after a send.
    var inputText by remember { mutableStateOf("") }
    // Three fixed suggestions built from string resources. They are rebuilt only if the context
    // instance changes.
    val defaultSuggestions = remember(context) {
        listOf(
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_1),
                context.getString(R.string.noki_task_recommend_go_finish),
                context.getString(R.string.noki_energy_plus_one)
            ),
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_2),
                context.getString(R.string.noki_task_recommend_go_shoot),
                context.getString(R.string.noki_energy_plus_one)
            ),
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_3),
                context.getString(R.string.noki_task_recommend_go_finish),
                context.getString(R.string.noki_energy_plus_one)
            )
        )
    }
    // The first task's tag resource is split on commas. split keeps spaces and empty pieces, so
    // "a,b" gives two tags but "a, b" gives "a" and " b". The other two tasks pass no skillTags
    // argument.
    val defaultTasks = remember(context) {
        listOf(
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task1_title),
                skillTags = context.getString(R.string.noki_task1_tags).split(","),
                description = context.getString(R.string.noki_task1_desc)
            ),
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task2_title),
                description = context.getString(R.string.noki_task2_desc)
            ),
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task3_title),
                description = context.getString(R.string.noki_task3_desc)
            )
        )
    }
    // Seven days numbered 1 to 7, each with its own theme string. All seven share the same
    // defaultTasks list instance, so every day shows the same three tasks.
    val defaultTaskPlanDetails = remember(context, defaultTasks) {
        listOf(
            TaskPlanningDayDetail(
                dayNumber = 1,
                theme = context.getString(R.string.noki_task_title_day_1),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 2,
                theme = context.getString(R.string.noki_task_title_day_2),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 3,
                theme = context.getString(R.string.noki_task_title_day_3),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 4,
                theme = context.getString(R.string.noki_task_title_day_4),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 5,
                theme = context.getString(R.string.noki_task_title_day_5),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 6,
                theme = context.getString(R.string.noki_task_title_day_6),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayNumber = 7,
                theme = context.getString(R.string.noki_task_title_day_7),
                tasks = defaultTasks
            )
        )
    }
    // Seeded once from the defaults. remember has no key, so a later change of context does not
    // reseed it. Refresh replaces its contents in place.
    val taskRecommendations = remember { mutableStateListOf(*defaultSuggestions.toTypedArray()) }
    // Set by the text field's onFocusChanged and read throughout the input bar to switch between
    // its two layouts.
    var inputFocused by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var selectedTimeMillis by remember { mutableStateOf(0L) }
    // Used by the content area's tap handler to drop focus from the text field.
    val focusManager = LocalFocusManager.current

    // A null viewModel leaves the flow null, and chatItems then falls back to an empty list, so
    // the rest of the screen needs no null checks.
    val chatItemsFlow: StateFlow<List<ChatItem>>? = viewModel?.chatItems
    // Each new list emitted by the flow recomposes the screen and can change the scroll effect's
    // keys below.
    val chatItems = chatItemsFlow?.collectAsState()?.value ?: emptyList()
    // Messages sent without a view model. The menu's clear action also empties this list, and its
    // size is one of the scroll triggers.
    val localSentMessages = remember { mutableStateListOf<String>() }
    // 聊天内容变化（新消息或流式更新）时滚动到底部
    LaunchedEffect(
        chatItems.size,
        localSentMessages.size,
        (chatItems.lastOrNull() as? ChatItem.Ai)?.text?.length ?: 0,
        (chatItems.lastOrNull() as? ChatItem.Ai)?.isStreaming
    ) {
        // Waiting one frame lets the new content be measured, so scrollState.maxValue reflects it;
        // scrolling at once could stop at the old bottom.
        withFrameMillis { }
        // Any change in the effect's keys cancels the running block, including the wait below, and
        // starts it over. While text streams, each length change triggers a fresh scroll.
        scrollState.animateScrollTo(scrollState.maxValue)
        // AI 输出完成后延迟再滚动一次
        val aiItem = chatItems.lastOrNull() as? ChatItem.Ai
        // The second scroll runs only when the last item is an AI reply that has finished
        // streaming. A null aiItem makes the comparison false, so a trailing user item skips it.
        if (aiItem?.isStreaming == false && chatItems.isNotEmpty()) {
            // 2500 ms outlasts the 2000 ms planning phase in ChatMessageRow, so this scroll comes
            // after the planning card and buttons are added and maxValue has grown.
            delay(2500)
            withFrameMillis { }
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }
    // Without a view model this is a remembered state holding null, so the effect below has a key
    // but nothing to show.
    val sendError = viewModel?.sendError?.collectAsState() ?: remember { mutableStateOf<String?>(null) }
    // Keyed on the error text. A new non-null message shows a short toast, then calls
    // clearSendError on the view model.
    LaunchedEffect(sendError.value) {
        sendError.value?.let { msg ->
            ToastUtils.showShort(msg)
            viewModel?.clearSendError()
        }
    }

    // Root column: top bar, a weighted scrolling content area, and the input bar. The systemBars
    // insets keep all three off the status and navigation areas.
    Column(
        modifier = modifier
            .background(ColorPalette.nokiBackground)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // 顶栏：返回(左) | Noki(中) | 菜单(右)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp),
                    tint = ColorPalette.textPrimary
                )
            }
            Text(
                text = stringResource(R.string.home_tab_noki),
                color = ColorPalette.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
            )
            // The Box anchors the DropdownMenu to the menu button, so the menu opens from that
            // spot.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_more),
                        contentDescription = "Menu",
                        modifier = Modifier.size(24.dp),
                        tint = ColorPalette.textPrimary
                    )
                }
                // Scale dimens by screen width (design base 414dp)
                val screenWidthDp = LocalConfiguration.current.screenWidthDp
                // Example: a 360 dp wide screen gives scale ≈ 0.870, so the menu becomes about
                // 142.6 × 116.5 dp instead of 164 × 134 dp.
                val scale = screenWidthDp / 414f
                val cornerRadiusDp = 12.dp
                // Opened by the menu button. It closes on dismiss, or when an item calls
                // onShowMenuChange(false).
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    modifier = Modifier
                        .width((164 * scale).dp)
                        .height((134 * scale).dp),
                    shape = RoundedCornerShape(cornerRadiusDp),
                    containerColor = Color.White,
                    shadowElevation = 20.dp
                ) {
                    // The items get the local message list, so clearing chat empties it in both
                    // modes. The clear time goes back through onLastClearedAtChange.
                    NokiMenuItems(
                        viewModel = viewModel,
                        context = context,
                        messages = localSentMessages,
                        onShowMenuChange = { menuOpen = it },
                        onLastClearedAtChange = { selectedTimeMillis = it }
                    )
                }
            }
        }
        // weight(1f) gives the scroll area all height not used by the top bar and input bar.
        // Because clickable comes after verticalScroll and padding, taps anywhere on the scrolled
        // content reach it, with no ripple.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) {
                    // Clearing focus makes onFocusChanged report false, which returns the input
                    // bar to its unfocused look and removes the add and send buttons.
                    focusManager.clearFocus()
                },
            horizontalAlignment = Alignment.Start
        ) {
            // 内容左对齐：使用 Column 的 horizontalAlignment=Start 后，子项默认从左开始
            Text(
                text = "20:10",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = ColorPalette.white_alpha60,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            // Hello：左对齐
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The greeting image has a fixed 192 × 78 dp box and is scaled to fit without
                // cropping.
                Image(
                    painter = painterResource(R.drawable.noki_hello),
                    contentDescription = "Hello",
                    modifier = Modifier
                        .width(192.dp)
                        .height(78.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Text(
                text = stringResource(R.string.noki_intro_text),
                modifier = Modifier.padding(top = 12.dp),
                color = ColorPalette.white_alpha80,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
            // Refresh shuffles the same three defaults, then clears and refills the state list. No
            // new suggestions are produced, and a shuffle can return the same order.
            TaskRecommendationSection(
                items = taskRecommendations,
                onRefresh = {
                    val shuffled = defaultSuggestions.shuffled()
                    taskRecommendations.clear(); taskRecommendations.addAll(shuffled)
                },
                onTaskClick = { /* TODO: 点击后执行任务或发送到对话 */ },
                modifier = Modifier.padding(top = 32.dp)
            )
            // The 4 dp bottom-end corner gives the user bubble its tail on the right side.
            val userBubbleShape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = 16.dp, bottomEnd = 4.dp
            )
            val aiBubbleShape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = 4.dp, bottomEnd = 16.dp
            )
            // 有 viewModel 时只显示 chatItems；无 viewModel 时显示 localSentMessages
            if (viewModel != null) {
                // ViewModel 模式：只显示 chatItems
                chatItems.forEachIndexed { index, item ->
                    ChatMessageRow(
                        item = item,
                        index = index,
                        userBubbleShape = userBubbleShape,
                        aiBubbleShape = aiBubbleShape,
                        taskPlanningDays = defaultTaskPlanDetails
                    )
                }
            } else {
                // 无 ViewModel 时显示本地发送的消息
                localSentMessages.forEach { msg ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The local-mode bubble matches the ChatItem.User bubble: same shape,
                        // color, padding and right alignment.
                        Box(
                            modifier = Modifier
                                .background(ColorPalette.nokiUserMessageBubbleBg, userBubbleShape)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(msg, color = ColorPalette.textPrimary, fontSize = 15.sp, lineHeight = 22.sp)
                        }
                    }
                }
            }
            // 底部留白
            Spacer(Modifier.height(24.dp))
        }
        // 底部输入区
        // 聚焦时：输入区背景 + 上方加号 + 输入框(圆角固定16) + 右侧发送按钮
        // 非聚焦时：输入框全圆角 + 右侧图片按钮
        val inputBarShapeFull = RoundedCornerShape(50)
        // Shapes for the two input states: a fully round pill when unfocused, 16 dp corners when
        // focused. The add box uses 12 dp corners.
        val inputBarShapeFocused = RoundedCornerShape(16.dp)
        val inputAddShape = RoundedCornerShape(12.dp)
        // Modifier order matters here. The 16 dp vertical padding and navigation bar insets come
        // before the background, so the focused background is drawn inside them, with its own
        // 20/12 dp inner padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .then(
                    if (inputFocused) Modifier
                        .background(ColorPalette.nokiInputBackgroundRef)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                    else Modifier.padding(horizontal = 20.dp)
                ),
            horizontalAlignment = Alignment.Start
        ) {
            // The add button row exists only while the field has focus.
            if (inputFocused) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the add box launches the picker for images.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(ColorPalette.nokiInputAddButtonBg, inputAddShape)
                            .clickable { mediaPickerLauncher(PickerMediaType.Image) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_add),
                            contentDescription = stringResource(R.string.common_content_description_add),
                            modifier = Modifier.size(24.dp),
                            tint = ColorPalette.textPrimary
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // The field takes the weighted width, while the 6 dp spacer and the 48 dp button on
            // the right keep their fixed sizes.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Single-line field whose focus drives inputFocused. When unfocused it draws its
                // own shadow and a 1 dp border along the pill shape. Both built-in outline colors
                // are transparent, so only that custom border shows.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    placeholder = {
                        Text(
                            stringResource(R.string.noki_input_placeholder),
                            color = ColorPalette.white_alpha60,
                            fontSize = 15.sp
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .onFocusChanged { inputFocused = it.isFocused }
                        .then(
                            if (inputFocused) Modifier
                            else Modifier
                                .shadow(4.dp, inputBarShapeFull)
                                .border(1.dp, ColorPalette.nokiInputBorder, inputBarShapeFull)
                        ),
                    shape = if (inputFocused) inputBarShapeFocused else inputBarShapeFull,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ColorPalette.textPrimary,
                        unfocusedTextColor = ColorPalette.textPrimary,
                        focusedContainerColor = if (inputFocused) Color.Transparent else ColorPalette.nokiInputBackgroundRef,
                        unfocusedContainerColor = ColorPalette.nokiInputBackgroundRef,
                        cursorColor = ColorPalette.theme,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    ),
                    singleLine = true
                )
                Spacer(Modifier.width(6.dp))
                // Focused: a bordered round send button that submits the current text. Unfocused:
                // an image button that opens the picker instead, so text can only be sent while
                // the field holds focus.
                if (inputFocused) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .border(
                                1.5.dp,
                                ColorPalette.nokiSendButtonBorderFocused,
                                RoundedCornerShape(50)
                            )
                            .clickable { submitInput(viewModel, localSentMessages, inputText) { inputText = it } },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_send),
                            contentDescription = stringResource(R.string.task_plan_list_more),
                            modifier = Modifier.size(22.dp),
                            tint = ColorPalette.white_alpha80
                        )
                    }
                } else {
                    // The image fills the 48 dp box with FillBounds, so it is stretched to the
                    // square regardless of its own aspect ratio.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .shadow(4.dp, RoundedCornerShape(50))
                            .clickable { mediaPickerLauncher(PickerMediaType.Image) },
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.noki_button),
                            contentDescription = stringResource(R.string.common_content_description_add),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds
                        )
                    }
                }
            }
        }
    }
}

/**
 * Menu contents: clear chat and report. Each item closes the menu through onShowMenuChange as part
 * of its click.
 */
@Composable
private fun NokiMenuItems(
    viewModel: NokiViewModel?,
    context: Context,
    messages: SnapshotStateList<String>,
    onShowMenuChange: (Boolean) -> Unit,
    onLastClearedAtChange: (Long) -> Unit
) {
    // Clear order: the view model's chat if one exists, then the local list, then closing the
    // menu, then reporting the clear time in epoch milliseconds.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.noki_menu_clear_chat)) },
        onClick = {
            viewModel?.clearChat()
            messages.clear()
            onShowMenuChange(false)
            onLastClearedAtChange(System.currentTimeMillis())
        }
    )
    // Closes the menu first, then opens the report route through ARouter, using the screen's
    // context for navigation.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.noki_menu_report)) },
        onClick = {
            onShowMenuChange(false)
            ARouter.getInstance()
                .build("/app/report")
                .navigation(context)
        }
    )
}

// Without a view model the message is only kept in the local list.
private fun submitInput(
    viewModel: NokiViewModel?,
    messages: SnapshotStateList<String>,
    inputText: String,
    onInputTextChange: (String) -> Unit
) {
    // The text is trimmed before the check, and the trimmed text is what gets sent: "  hi " sends
    // "hi". An input of only spaces returns early and stays in the field.
    val text = inputText.trim()
    if (text.isEmpty()) return
    // Both branches clear the field through the callback, and only after the text has been handed
    // off.
    if (viewModel != null) {
        viewModel.sendMessage(text)
        onInputTextChange("")
    } else {
        messages.add(text)
        onInputTextChange("")
    }
}

/**
 * Container card with a header row, holding the title and a clickable refresh control, and one
 * card per item in list order.
 */
@Composable
private fun TaskRecommendationSection(
    items: List<TaskRecommendationItem>,
    onRefresh: () -> Unit,
    onTaskClick: (TaskRecommendationItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The background with rounded corners is drawn first, then the 16 dp inner padding, so the
    // children sit inside the colored area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.nokiSectionContainerBackground, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.noki_section_task_recommend),
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Only the icon and label form the refresh tap target, not the whole header.
            Row(
                modifier = Modifier.clickable(onClick = onRefresh),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_refresh),
                    contentDescription = stringResource(R.string.noki_action_refresh),
                    modifier = Modifier.size(18.dp),
                    tint = ColorPalette.white_alpha60
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.noki_action_refresh),
                    color = ColorPalette.white_alpha60,
                    fontSize = 14.sp
                )
            }
        }

        // Each card's action click is bound to its own item, so onTaskClick learns which
        // recommendation was tapped.
        for (item in items) {
            TaskRecommendationCard(
                item = item,
                onActionClick = { onTaskClick(item) },
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}

// Task recommendation card: a description and an energy label on the left,
// an action button on the right.
@Composable
private fun TaskRecommendationCard(
    item: TaskRecommendationItem,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.nokiCardBackground, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes the remaining width, so the action button keeps its natural size.
        // Descriptions longer than two lines end with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.description,
                color = ColorPalette.textPrimary,
                overflow = TextOverflow.Ellipsis,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = 2
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "\u26a1\ufe0f ${item.energyLabel}",
                color = ColorPalette.white_alpha80,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.width(12.dp))
        // clickable comes before the padding, so the whole padded box is tappable, and heightIn
        // keeps it at least 36 dp tall.
        Box(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .background(ColorPalette.nokiSectionContainerBackground, RoundedCornerShape(8.dp))
                .clickable(onClick = onActionClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                item.actionButtonText,
                color = ColorPalette.textPrimary,
                fontSize = 14.sp
            )
        }
    }
}
