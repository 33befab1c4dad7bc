package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * With a zero radius, the clip and background draw square corners. Both the outer box and the
 * column use this shape, so changing it affects both.
 */
private val TaskQuickCreatePanelTopShape = RoundedCornerShape(0.dp)

@Composable
fun TaskQuickCreateInputPanel(
    modifier: Modifier = Modifier,
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    middleRow: TaskQuickCreateMiddleRow,
    selectedDueDate: LocalDate,
    bottomBarSlot: TaskQuickCreateBottomBarSlot,
    onBottomBarDateSlotClick: () -> Unit,
    onBottomBarClockSlotClick: () -> Unit,
    onBottomBarBellSlotClick: () -> Unit,
    onOpenDatePicker: () -> Unit,
    onVoiceClick: () -> Unit,
    onSendClick: () -> Unit,
    showReminderNotificationBanner: Boolean = false,
    onReminderNotificationBannerOpenSettings: () -> Unit = {},
    selectedDurationPreset: TaskQuickCreateDurationPreset = TaskQuickCreateDurationPreset.None,
    customDurationLabel: String? = null,
    selectedReminderPreset: TaskQuickCreateReminderPreset = TaskQuickCreateReminderPreset.None,
    customReminderLabel: String? = null,
    isVoiceRecording: Boolean = false,
    requestFocusWhenVisible: Boolean = false,
) {
    // isNotBlank means whitespace-only input counts as empty, so the send button stays disabled.
    val hasText = text.text.isNotBlank()
    val placeholder = stringResource(R.string.task_quick_create_input_placeholder)
    // The list order sets the chip order, and the list size is the scroll target for the Custom
    // chip in the effects below.
    val datePresets = listOf(
        TaskQuickCreateDatePreset.Today,
        TaskQuickCreateDatePreset.Tomorrow,
        TaskQuickCreateDatePreset.DayAfterTomorrow,
        TaskQuickCreateDatePreset.NextMonday,
    )
    val durationPresets = listOf(
        TaskQuickCreateDurationPreset.None,
        TaskQuickCreateDurationPreset.Min10,
        TaskQuickCreateDurationPreset.Min20,
        TaskQuickCreateDurationPreset.Min30,
    )
    val reminderPresets = listOf(
        TaskQuickCreateReminderPreset.None,
        TaskQuickCreateReminderPreset.H07,
        TaskQuickCreateReminderPreset.H12,
        TaskQuickCreateReminderPreset.H19,
    )

    // Each row keeps its own scroll state. DueDate and DateSelection share dateChipListState, so
    // the scroll position carries over between those two rows.
    val dateChipListState = rememberLazyListState()
    val durationChipListState = rememberLazyListState()
    val reminderChipListState = rememberLazyListState()

    // The keys are null whenever middleRow has no date preset state, so switching rows re-runs
    // this effect. When Custom is selected, it scrolls to index datePresets.size (4 here), the
    // slot just past the four preset chips.
    LaunchedEffect(datePresetState(middleRow)?.first, datePresetState(middleRow)?.second) {
        if (datePresetState(middleRow)?.first == TaskQuickCreateDatePreset.Custom) {
            dateChipListState.animateScrollToItem(datePresets.size)
        }
    }
    LaunchedEffect(
        (middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration)?.selectedPreset,
        (middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration)?.customDurationLabel,
    ) {
        // Both keys are null when middleRow is not ExpectedDuration, so this bails out. Only a
        // Custom selection, or a new custom label, scrolls the row, to index durationPresets.size
        // (4 here).
        val er = middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration ?: return@LaunchedEffect
        if (er.selectedPreset == TaskQuickCreateDurationPreset.Custom) {
            durationChipListState.animateScrollToItem(durationPresets.size)
        }
    }
    LaunchedEffect(
        (middleRow as? TaskQuickCreateMiddleRow.ReminderTime)?.selectedPreset,
        (middleRow as? TaskQuickCreateMiddleRow.ReminderTime)?.customReminderLabel,
    ) {
        // Same pattern as the duration row. A non-ReminderTime row returns early; Custom scrolls
        // to index reminderPresets.size (4 here).
        val rm = middleRow as? TaskQuickCreateMiddleRow.ReminderTime ?: return@LaunchedEffect
        if (rm.selectedPreset == TaskQuickCreateReminderPreset.Custom) {
            reminderChipListState.animateScrollToItem(reminderPresets.size)
        }
    }

    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Runs once per entry into composition, so the field takes focus and the keyboard opens as
    // soon as the panel appears.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    // Keyed on the flag, so only a change to true triggers a new request; staying true across
    // recompositions does not repeat it. The 120 ms delay gives the field time to attach before
    // focus is requested.
    LaunchedEffect(requestFocusWhenVisible) {
        if (!requestFocusWhenVisible) return@LaunchedEffect
        delay(120)
        // requestFocus throws if the requester is not attached to a focusable node yet, and that
        // failure is swallowed here rather than crashing the panel.
        try {
            focusRequester.requestFocus()
            keyboard?.show()
        } catch (e: Exception) {
            // 请求焦点失败时忽略
        }
    }
    val fieldInteractionSource = remember { MutableInteractionSource() }
    val textColors = TextFieldDefaults.colors(
        focusedTextColor = ColorPalette.neutral383838,
        unfocusedTextColor = ColorPalette.neutral383838,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        cursorColor = ColorPalette.taskQuickCreateInputAccent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        focusedPlaceholderColor = ColorPalette.taskQuickCreateInputPlaceholder,
        unfocusedPlaceholderColor = ColorPalette.taskQuickCreateInputPlaceholder,
    )
    // The line height equals the font size (16 sp), so single-line input gets no extra leading.
    val inputTextStyle = TextStyle(
        color = ColorPalette.neutral383838,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = pingFangScFontFamily,
        lineHeight = 16.sp,
    )
    // 面板吞掉空白处的点击，不向下层穿透。
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(TaskQuickCreatePanelTopShape)
            .background(ColorPalette.white, TaskQuickCreatePanelTopShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
    ) {
        // The column clips to the same shape as the outer box, so children cannot draw past the
        // panel's corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(TaskQuickCreatePanelTopShape),
        ) {
            // A fixed 172 dp height with 12 dp vertical padding leaves 148 dp of content. The
            // toolbar takes the bottom 40 dp and the date row sits directly above the divider, so
            // the spacer absorbs whatever the input does not use.
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(172.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                val (input, expectedDuration, dateRow, toolbarDivider, toolbar) = createRefs()
                // The spacer starts at the bottom of the input, however tall the input grows.
                val toolbarBarrier = createBottomBarrier(input)
                val sendEnabled = hasText

                // The field's selection handles and highlight use the same color set as the text
                // field. This is the only place textColors is used.
                CompositionLocalProvider(
                    LocalTextSelectionColors provides textColors.textSelectionColors,
                ) {
                    TaskQuickCreateTextField(
                        text = text,
                        onTextChange = onTextChange,
                        inputTextStyle = inputTextStyle,
                        fieldInteractionSource = fieldInteractionSource,
                        focusRequester = focusRequester,
                        hasText = hasText,
                        modifier = Modifier.constrainAs(input) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            top.linkTo(parent.top)
                            width = Dimension.fillToConstraints
                        },
                        placeholder = placeholder,
                    )
                }

                // 输入区与中间行之间的留白：空点击吞掉触摸，不向下穿透。
                Spacer(
                    modifier = Modifier
                        .constrainAs(expectedDuration) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            // The spacer spans from the input's bottom to the date row's top, so
                            // the blank gap swallows taps instead of passing them to the layer
                            // below.
                            top.linkTo(toolbarBarrier)
                            bottom.linkTo(dateRow.top)
                            height = Dimension.fillToConstraints
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                )
                Row(
                    modifier = Modifier
                        .constrainAs(dateRow) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            bottom.linkTo(toolbarDivider.top)
                            height = Dimension.wrapContent
                            width = Dimension.fillToConstraints
                        }
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The permission banner replaces the whole middle row, label and chips, but
                    // only while the Reminder slot is active and the banner is requested.
                    if (showReminderNotificationBanner && bottomBarSlot == TaskQuickCreateBottomBarSlot.Reminder) {
                        TaskNotificationPermissionBanner(
                            onClick = onReminderNotificationBannerOpenSettings,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // This when is an expression, so it must be exhaustive; a new middle-row
                        // type will not compile until it gets a label here.
                        val expectedDurationLabel = when (middleRow) {
                            is TaskQuickCreateMiddleRow.DueDate -> stringResource(R.string.task_quick_create_start_time_label)
                            is TaskQuickCreateMiddleRow.DateSelection -> stringResource(R.string.task_quick_create_date_selection_label)
                            is TaskQuickCreateMiddleRow.ExpectedDuration -> stringResource(R.string.task_quick_create_expected_duration_label)
                            is TaskQuickCreateMiddleRow.ReminderTime -> stringResource(R.string.task_quick_create_reminder_time_label)
                        }
                        Text(
                            text = expectedDurationLabel,
                            color = ColorPalette.neutral383838.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = pingFangScFontFamily,
                            lineHeight = 14.sp,
                        )
                        when (val mr = middleRow) {
                            is TaskQuickCreateMiddleRow.DueDate -> {
                                // Chip items are rebuilt when the row state or the picker callback
                                // changes. A caller passing a fresh lambda on every recomposition
                                // rebuilds them each time.
                                val dueItems = remember(mr, onOpenDatePicker) {
                                    dateChipItems(datePresets, mr, onOpenDatePicker)
                                }
                                LazyRow(
                                    modifier = Modifier.weight(1f),
                                    state = dateChipListState,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    content = dueItems,
                                )
                            }
                            is TaskQuickCreateMiddleRow.DateSelection -> {
                                val dateItems = remember(mr, onOpenDatePicker) {
                                    dateSelectionChipItems(datePresets, mr, onOpenDatePicker)
                                }
                                LazyRow(
                                    modifier = Modifier.weight(1f),
                                    state = dateChipListState,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    content = dateItems,
                                )
                            }
                            is TaskQuickCreateMiddleRow.ExpectedDuration -> {
                                // Keyed only on the row state, since duration chips take no
                                // callback from here.
                                val durItems = remember(mr) {
                                    durationChipItems(durationPresets, mr)
                                }
                                LazyRow(
                                    modifier = Modifier.weight(1f),
                                    state = durationChipListState,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    content = durItems,
                                )
                            }
                            is TaskQuickCreateMiddleRow.ReminderTime -> {
                                val remItems = remember(mr) {
                                    reminderChipItems(reminderPresets, mr)
                                }
                                LazyRow(
                                    modifier = Modifier.weight(1f),
                                    state = reminderChipListState,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    content = remItems,
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(
                    modifier = Modifier.constrainAs(toolbarDivider) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // The divider ends 40 dp above the bottom, and the toolbar fills exactly
                        // that 40 dp band beneath it.
                        bottom.linkTo(parent.bottom, margin = 40.dp)
                        width = Dimension.fillToConstraints
                    },
                    thickness = 1.dp,
                    color = ColorPalette.taskQuickCreatePanelDivider,
                )

                Row(
                    modifier = Modifier
                        .constrainAs(toolbar) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            top.linkTo(toolbarDivider.bottom)
                            bottom.linkTo(parent.bottom)
                            width = Dimension.fillToConstraints
                            height = Dimension.fillToConstraints
                        }
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The date label depends on both the middle row and the chosen due date. The
                    // clock and bell labels come from the selected presets and their custom
                    // labels, not from middleRow.
                    val dateToolbarLabel = quickCreateDateBottomBarLabel(middleRow, selectedDueDate)
                    val clockToolbarLabel =
                        quickCreateDurationBottomSummary(
                            selectedDurationPreset,
                            customDurationLabel,
                        )
                    val bellToolbarLabel =
                        quickCreateReminderBottomSummary(
                            selectedReminderPreset,
                            customReminderLabel,
                        )
                    QuickCreateSelectedDateSummary(
                        labelText = dateToolbarLabel,
                        selected = bottomBarSlot == TaskQuickCreateBottomBarSlot.Date,
                        onClick = onBottomBarDateSlotClick,
                    )
                    ToolbarClockToggleButton(
                        selected = bottomBarSlot == TaskQuickCreateBottomBarSlot.Clock,
                        summaryText = clockToolbarLabel,
                        onClick = onBottomBarClockSlotClick,
                        contentDescription = stringResource(R.string.task_quick_create_toolbar_clock_cd),
                    )
                    ToolbarBellToggleButton(
                        selected = bottomBarSlot == TaskQuickCreateBottomBarSlot.Reminder,
                        summaryText = bellToolbarLabel,
                        onClick = onBottomBarBellSlotClick,
                        contentDescription = stringResource(R.string.task_quick_create_toolbar_bell_cd),
                    )
                    // The weighted box pushes the mic and send buttons to the end. Its no-op click
                    // keeps taps in the empty toolbar space from falling through.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {},
                            ),
                    )
                    VerticalDivider(
                        modifier = Modifier.height(20.dp),
                        thickness = 1.dp,
                        color = ColorPalette.divider,
                    )
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = MutableInteractionSource(),
                                indication = null,
                                onClick = onVoiceClick,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The recording image is drawn at 24 dp, untinted, while the idle mic icon
                        // is 22 dp and tinted. Both use the same content description.
                        if (isVoiceRecording) {
                            Image(
                                painter = painterResource(R.drawable.ic_mic_recording),
                                contentDescription = stringResource(R.string.task_quick_create_voice),
                                modifier = Modifier.size(24.dp),
                            )
                        } else {
                            Icon(
                                painter = painterResource(R.drawable.ic_mic),
                                contentDescription = stringResource(R.string.task_quick_create_voice),
                                modifier = Modifier.size(22.dp),
                                tint = ColorPalette.neutral383838,
                            )
                        }
                    }
                    // The send button is disabled and grey while the text is blank; it switches to
                    // the theme color once there is text.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(
                                if (sendEnabled) {
                                    ColorPalette.theme
                                } else {
                                    ColorPalette.taskQuickCreateSendCircle
                                },
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = sendEnabled,
                                onClick = onSendClick,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_send),
                            contentDescription = stringResource(R.string.task_quick_create_send),
                            modifier = Modifier.size(14.dp),
                            tint = ColorPalette.white,
                        )
                    }
                }
            }
            // This pads the panel by the navigation bar height, so the toolbar sits above the
            // system bar rather than under it.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsBottomHeight(WindowInsets.navigationBars),
            )
        }
    }
}
