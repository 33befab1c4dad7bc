/*
 * Renders the quick-create panel for a new task: a single-line title field, a middle row of preset
 * chips for due date, duration or reminder time, and a toolbar with summary chips, a voice button
 * and a send button. The caller passes in the task data (text, middle row, selected due date,
 * presets, custom labels and active toolbar slot) and gets user actions back through callbacks.
 * The panel itself derives display text and chip scroll positions from that data. Helpers at the
 * top map date presets to LocalDate values and back, turn presets into toolbar summaries, and cap
 * a title at TaskQuickCreateTitleMaxLength characters. The six preset chip composables near the
 * end share one style: 24dp high, 36dp rounded corners, and a 1dp accent border when selected.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.width
import androidx.constraintlayout.compose.ConstrainScope
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.VerticalDivider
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import kotlinx.coroutines.delay
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ripple
import androidx.compose.foundation.border
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.runtime.getValue

/**
 * Upper bound that clampTaskQuickCreateTitle cuts the title to, counted in Kotlin Char units as
 * returned by String.length.
 */
const val TaskQuickCreateTitleMaxLength = 16

/**
 * TemporalAdjusters.next looks strictly after today, so it never returns today itself. A Friday
 * yields the Monday three days later, and a Monday yields the Monday seven days later.
 * quickCreatePresetForPickedDate uses the same function, so both directions of the preset mapping
 * agree on which day is next Monday.
 */
internal fun quickCreateNextMondayDueDate(today: LocalDate): LocalDate =
    today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))

/**
 * Turns a preset into a concrete due date relative to the given today. Because today is passed in
 * rather than read here, the result depends only on the arguments. The result is never null.
 */
internal fun TaskQuickCreateDatePreset.toQuickCreateDueDate(
    today: LocalDate,
    customPickedDate: LocalDate?,
): LocalDate =
    when (this) {
        TaskQuickCreateDatePreset.Today -> today
        TaskQuickCreateDatePreset.Tomorrow -> today.plusDays(1)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> today.plusDays(2)
        // Uses the same next-Monday rule as the reverse mapping below, so a date produced here
        // maps back to NextMonday whenever no earlier branch there matches it first.
        TaskQuickCreateDatePreset.NextMonday -> quickCreateNextMondayDueDate(today)
        // A Custom preset with no picked date behaves exactly like Today.
        TaskQuickCreateDatePreset.Custom -> customPickedDate ?: today
    }

/**
 * Reverse of toQuickCreateDueDate: classifies a picked date as one of the named presets, or as
 * Custom. Branches are tested from top to bottom and the first match wins, which decides the
 * result on days where two presets land on the same date.
 */
internal fun quickCreatePresetForPickedDate(
    picked: LocalDate,
    today: LocalDate,
): TaskQuickCreateDatePreset =
    when {
        picked.isEqual(today) -> TaskQuickCreateDatePreset.Today
        picked.isEqual(today.plusDays(1)) -> TaskQuickCreateDatePreset.Tomorrow
        // On a Saturday, today plus two days is also next Monday. This branch is checked first, so
        // that date maps to DayAfterTomorrow. On a Sunday, next Monday equals tomorrow, and the
        // Tomorrow branch wins.
        picked.isEqual(today.plusDays(2)) -> TaskQuickCreateDatePreset.DayAfterTomorrow
        // Matches only when today is Monday to Friday, where next Monday is 3 to 7 days ahead.
        // Every other date, including past dates, falls through to Custom.
        picked.isEqual(quickCreateNextMondayDueDate(today)) -> TaskQuickCreateDatePreset.NextMonday
        else -> TaskQuickCreateDatePreset.Custom
    }

/**
 * Reads the date preset and its custom label from the two middle-row variants that carry them;
 * DueDate and DateSelection give the same pair. Every other variant returns null, which callers
 * treat as a signal that the row is not a date row.
 */
internal fun TaskQuickCreateMiddleRow.datePresetState(): Pair<TaskQuickCreateDatePreset, String?>? =
    when (this) {
        is TaskQuickCreateMiddleRow.DueDate -> selectedPreset to customPickedDateLabel
        is TaskQuickCreateMiddleRow.DateSelection -> selectedPreset to customPickedDateLabel
        else -> null
    }

/**
 * Builds the text of the toolbar's date summary chip. When the middle row is a date row, its
 * stored preset and label decide the text. Otherwise the preset is derived by comparing
 * selectedDueDate with today. Example: an ExpectedDuration row with a due date ten days ahead
 * derives Custom with no label, so the formatted full date line is shown.
 */
@Composable
internal fun quickCreateDateBottomBarLabel(
    middleRow: TaskQuickCreateMiddleRow,
    selectedDueDate: LocalDate,
): String {
    // First locale of the current configuration, so the fallback date text follows the user's
    // primary language.
    val locale = LocalConfiguration.current.locales[0]
    // Formatted before the preset is known; the Custom branch below is the only place that uses
    // it.
    val fullLine =
        formatTaskQuickCreateCustomDateChip(selectedDueDate, locale)
    // LocalDate.now() reads the system clock in the default time zone, and is read again on each
    // recomposition of this function.
    val today = LocalDate.now()
    val state = middleRow.datePresetState()
    // The row's stored preset takes precedence over the date. For example, a DateSelection row
    // holding Today shows the Today text whatever selectedDueDate is. The date comparison only
    // runs when datePresetState returned null.
    val preset =
        state?.first
            ?: quickCreatePresetForPickedDate(selectedDueDate, today)
    // Null whenever the preset was derived from the date, which sends a derived Custom straight to
    // the full date line.
    val label = state?.second
    return when (preset) {
        TaskQuickCreateDatePreset.Today -> stringResource(R.string.task_quick_create_date_today)
        TaskQuickCreateDatePreset.Tomorrow -> stringResource(R.string.task_quick_create_date_tomorrow)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> stringResource(R.string.task_quick_create_date_day_after)
        TaskQuickCreateDatePreset.NextMonday -> stringResource(R.string.task_quick_create_date_next_monday)
        TaskQuickCreateDatePreset.Custom -> {
            // A null or blank custom label counts as missing, so the formatted full date is shown
            // instead.
            val custom = label?.takeIf { it.isNotBlank() }
            custom ?: fullLine
        }
    }
}

/**
 * Summary text for the toolbar clock chip. Returns null for None, and for Custom with a null or
 * blank label. In those cases ToolbarClockToggleButton draws its icon alone.
 */
@Composable
internal fun quickCreateDurationBottomSummary(
    preset: TaskQuickCreateDurationPreset,
    customLabel: String?,
): String? =
    when (preset) {
        TaskQuickCreateDurationPreset.None -> null
        TaskQuickCreateDurationPreset.Min10 -> stringResource(R.string.task_quick_create_duration_10m)
        TaskQuickCreateDurationPreset.Min20 -> stringResource(R.string.task_quick_create_duration_20m)
        TaskQuickCreateDurationPreset.Min30 -> stringResource(R.string.task_quick_create_duration_30m)
        TaskQuickCreateDurationPreset.Custom -> customLabel?.takeIf { it.isNotBlank() }
    }

/**
 * Works like the duration summary: null means the bell chip shows only its icon. Fixed hours map
 * to string resources, and Custom maps to its label only when that label is non-blank.
 */
@Composable
internal fun quickCreateReminderBottomSummary(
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

/**
 * Cuts an over-long title to TaskQuickCreateTitleMaxLength characters and keeps the selection
 * inside the shorter text. Example: a 20-character paste with the cursor at 20 gives 16 characters
 * with the cursor at 16. A selection of 10..18 becomes 10..16. A selection fully inside the first
 * 16 characters is unchanged.
 */
internal fun clampTaskQuickCreateTitle(
    value: TextFieldValue,
): TextFieldValue {
    // Text at or under the limit returns the same instance, so ordinary typing keeps its selection
    // and composition exactly as the field reported them.
    if (value.text.length <= TaskQuickCreateTitleMaxLength) return value
    val clamped = value.text.take(TaskQuickCreateTitleMaxLength)
    // copy keeps every other TextFieldValue property and replaces only the text and the selection.
    // Both selection ends are clamped to 0..clamped.length, so the range never points past the new
    // end.
    return value.copy(
        text = clamped,
        selection = TextRange(
            start = value.selection.start.coerceIn(0, clamped.length),
            end = value.selection.end.coerceIn(0, clamped.length),
        ),
    )
}

/**
 * Zero-radius corners. The panel uses the same shape for its clip and its background, so the white
 * fill and the clip edge line up.
 */
private val TaskQuickCreatePanelTopShape = RoundedCornerShape(0.dp)

/**
 * Takes its text, middle row, due date, active toolbar slot and presets from the caller, and
 * reports every tap and edit through a callback. Local state is limited to three chip scroll
 * states, a FocusRequester and remembered interaction sources. bottomBarSlot decides which toolbar
 * chip looks selected. With Reminder, it also decides whether the permission banner may replace
 * the middle row.
 */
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
    // Whitespace-only text counts as empty. It keeps the send button disabled, and through the
    // text field's decoration it keeps the placeholder visible.
    val hasText = text.text.isNotBlank()
    val placeholder = stringResource(R.string.task_quick_create_input_placeholder)
    // The fixed presets shown as chips. Custom is left out of all three lists, so each list's size
    // is also the index of the first item after the fixed chips; the scroll effects below rely on
    // that index.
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

    // One scroll state per chip family, kept when the middle row switches variants. DueDate and
    // DateSelection both use dateChipListState, so their scroll offset carries over between the
    // two.
    val dateChipListState = rememberLazyListState()
    val durationChipListState = rememberLazyListState()
    val reminderChipListState = rememberLazyListState()

    // Keyed on the date preset and its label, so the effect restarts whenever either changes. For
    // rows that are not date rows, both keys are null and the body does nothing.
    LaunchedEffect(middleRow.datePresetState()?.first, middleRow.datePresetState()?.second) {
        if (middleRow.datePresetState()?.first == TaskQuickCreateDatePreset.Custom) {
            // Scrolls to index datePresets.size, which is 4: the first item after the four fixed
            // chips. A newly chosen custom date is brought into view with an animation.
            dateChipListState.animateScrollToItem(datePresets.size)
        }
    }
    // The safe casts give null keys when the middle row is not ExpectedDuration. Switching into
    // that row, or changing its preset or custom label, restarts the effect.
    LaunchedEffect(
        (middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration)?.selectedPreset,
        (middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration)?.customDurationLabel,
    ) {
        // Casts again inside the coroutine to get typed access to the row's fields. The early
        // return covers rows of any other variant.
        val er = middleRow as? TaskQuickCreateMiddleRow.ExpectedDuration ?: return@LaunchedEffect
        if (er.selectedPreset == TaskQuickCreateDurationPreset.Custom) {
            // Index 4: the slot right after None, Min10, Min20 and Min30.
            durationChipListState.animateScrollToItem(durationPresets.size)
        }
    }
    // Same pattern as the duration effect, for the ReminderTime row and its preset and custom
    // label.
    LaunchedEffect(
        (middleRow as? TaskQuickCreateMiddleRow.ReminderTime)?.selectedPreset,
        (middleRow as? TaskQuickCreateMiddleRow.ReminderTime)?.customReminderLabel,
    ) {
        val rm = middleRow as? TaskQuickCreateMiddleRow.ReminderTime ?: return@LaunchedEffect
        if (rm.selectedPreset == TaskQuickCreateReminderPreset.Custom) {
            // Index 4: the position after None, H07, H12 and H19.
            reminderChipListState.animateScrollToItem(reminderPresets.size)
        }
    }

    // Remembered, so the same requester stays attached to the title field's focusRequester
    // modifier across recompositions. Both focus effects below call it.
    val focusRequester = remember { FocusRequester() }
    // Can be null when no keyboard controller is provided, so the keyboard calls use safe calls.
    val keyboard = LocalSoftwareKeyboardController.current
    // Runs once, when the panel enters composition: focuses the title field and then asks for the
    // soft keyboard.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    // A second focus path, driven by the caller. Each time requestFocusWhenVisible becomes true,
    // focus and keyboard are requested again; when it becomes false, the effect returns
    // immediately.
    LaunchedEffect(requestFocusWhenVisible) {
        if (!requestFocusWhenVisible) return@LaunchedEffect
        // If the flag turns false within these 120 ms, the effect is cancelled during the delay
        // and no focus request is made.
        delay(120)
        // FocusRequester.requestFocus throws IllegalStateException when the requester is not
        // attached to a focus target. That exception, and any other thrown here, is caught.
        try {
            focusRequester.requestFocus()
            keyboard?.show()
        } catch (e: Exception) {
            // 请求焦点失败时忽略
        }
    }
    // Passed to BasicTextField, so the title field's focus and press interactions are emitted on a
    // source that survives recomposition.
    val fieldInteractionSource = remember { MutableInteractionSource() }
    // Material colour set. Its textSelectionColors supplies the selection highlight and handle
    // colours for the BasicTextField below.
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
    // Line height equals the font size, 16sp, so the single text line is 16sp tall inside the
    // decoration's 16dp vertical padding.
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
        // Stacks the fixed-height content block above a spacer sized to the navigation bar inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(TaskQuickCreatePanelTopShape),
        ) {
            // Fixed at 172dp. The 12dp top and bottom padding leave 148dp. The toolbar takes 40dp
            // and the divider 1dp, which leaves 107dp for the title field (at least 54dp), the gap
            // spacer and the middle row.
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(172.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // expectedDuration refers to the gap spacer. From top to bottom the chain is
                // input, gap, dateRow, divider, toolbar.
                val (input, expectedDuration, dateRow, toolbarDivider, toolbar) = createRefs()
                // A barrier on the input's bottom edge. The gap spacer starts here, so a taller
                // title field shrinks the gap instead of overlapping the middle row.
                val toolbarBarrier = createBottomBarrier(input)
                // Same value as hasText. It drives both the send button's background colour and
                // whether the button is clickable.
                val sendEnabled = hasText

                // Provides the selection colours from textColors to the content inside, which is
                // where the BasicTextField reads its highlight and handle colours.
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
                            // The same four constraints as inputFieldLayoutConstraints: pinned to
                            // the top and stretched between the parent's start and end.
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
                            // Stretches vertically from the input barrier down to the middle row's
                            // top, so any height left over in the 107dp band becomes this gap.
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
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
                // Anchored from the bottom, directly above the divider, and only as tall as its
                // content. Changes in the title field's height therefore never move the chips.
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
                    // The banner replaces the label and chips only when both conditions hold: the
                    // caller asks for it, and the Reminder slot is active. With any other slot the
                    // flag has no effect.
                    if (showReminderNotificationBanner && bottomBarSlot == TaskQuickCreateBottomBarSlot.Reminder) {
                        TaskNotificationPermissionBanner(
                            onOpenSettings = onReminderNotificationBannerOpenSettings,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // This when has no else branch, so it must cover every
                        // TaskQuickCreateMiddleRow subtype. Adding a subtype stops compilation
                        // here until the new subtype gets a caption.
                        val expectedDurationLabel = when (middleRow) {
                            is TaskQuickCreateMiddleRow.DueDate -> stringResource(R.string.task_quick_create_start_time_label)
                            is TaskQuickCreateMiddleRow.DateSelection -> stringResource(R.string.task_quick_create_date_selection_label)
                            is TaskQuickCreateMiddleRow.ExpectedDuration -> stringResource(R.string.task_quick_create_expected_duration_label)
                            is TaskQuickCreateMiddleRow.ReminderTime -> stringResource(R.string.task_quick_create_reminder_time_label)
                        }
                        // Caption at half opacity, placed before the chips. It takes its natural
                        // width, and the LazyRow in each branch gets the remaining width through
                        // weight(1f).
                        Text(
                            text = expectedDurationLabel,
                            color = ColorPalette.neutral383838.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = pingFangScFontFamily,
                            lineHeight = 14.sp,
                        )
                        // Binds the smart-cast row, so each branch can pass its own variant to the
                        // matching item builder.
                        when (val mr = middleRow) {
                            is TaskQuickCreateMiddleRow.DueDate -> {
                                // The item lambda is rebuilt only when the row or the callback is
                                // not equal to the previous one. Otherwise the LazyRow keeps the
                                // same content lambda.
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
                                // Same keys as the DueDate branch, but the items come from
                                // dateSelectionChipItems. The branch scrolls with the same shared
                                // date list state.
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
                                // Keyed on the row alone, because duration items take no
                                // date-picker callback.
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
                                // Keyed on the row alone, like the duration branch.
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

                // Sits 40dp above the content bottom. That margin is exactly the toolbar's height,
                // because the toolbar fills from the divider down to the parent bottom.
                HorizontalDivider(
                    modifier = Modifier.constrainAs(toolbarDivider) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        bottom.linkTo(parent.bottom, margin = 40.dp)
                        width = Dimension.fillToConstraints
                    },
                    thickness = 1.dp,
                    color = ColorPalette.taskQuickCreatePanelDivider,
                )

                // Fills the whole 40dp band under the divider, with every child centred
                // vertically.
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
                    // All three labels are computed in this Row's composition. A null clock or
                    // bell label means that chip shows only its icon.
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
                    // Drawn selected only for the Date slot. The clock and bell chips compare
                    // against Clock and Reminder, so at most one of the three looks selected at a
                    // time.
                    QuickCreateSelectedDateSummary(
                        label = dateToolbarLabel,
                        selectedInBottomBar = bottomBarSlot == TaskQuickCreateBottomBarSlot.Date,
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
                    // Flexible filler that pushes the divider, mic and send button to the right
                    // end, and absorbs taps on the empty toolbar space without a ripple.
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
                    // The 12dp start padding is applied before size, so it sits outside the 24dp
                    // circle. The clip and the click area cover only the circle.
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onVoiceClick,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While recording, an untinted 24dp image replaces the tinted 22dp mic
                        // icon. Both carry the same content description.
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
                    // Shows the accent background and accepts taps only while the title is
                    // non-blank. While disabled, the clickable ignores taps instead of calling
                    // onSendClick.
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
            // As tall as the navigation bar inset, so the panel's white background continues
            // behind the system bar while the toolbar stays above it.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsBottomHeight(WindowInsets.navigationBars),
            )
        }
    }
}

// A chip that shows a bell icon and an optional summary text; its background follows
// the selected and pressed state.
@Composable
internal fun ToolbarBellToggleButton(
    selected: Boolean,
    summaryText: String?,
    onClick: () -> Unit,
    contentDescription: String?,
) {
    // A dedicated interaction source, so press state can be collected and fed into the background
    // colour below.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()
    // Four cases. Selected and idle uses the summary chip colour. Selected and pressed uses the
    // full unselected chip colour. Unselected and pressed uses that same colour at 45% alpha.
    // Unselected and idle is transparent.
    val bg = when {
        selected -> if (pressed.value) ColorPalette.taskQuickCreateChipUnselectedBg else ColorPalette.taskQuickCreateSummaryChipBg
        pressed.value -> ColorPalette.taskQuickCreateChipUnselectedBg.copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    val bellColor = ColorPalette.neutral383838
    // The background is drawn inside the 14dp clip, with a bounded accent ripple at 22% alpha over
    // it. Padding comes after clickable, so the whole chip, padding included, reacts to taps.
    Box(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = true, color = ColorPalette.taskQuickCreateInputAccent.copy(alpha = 0.22f)),
                onClick = onClick,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_task_meta_bell),
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = bellColor,
            )
            // A null or blank summary leaves only the bell. quickCreateReminderBottomSummary
            // returns null for None and for a blank custom label.
            if (!summaryText.isNullOrBlank()) {
                Text(
                    text = summaryText,
                    color = bellColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

// Two composable date-preset chips: one for fixed presets such as today or
// tomorrow, and one for a custom date label.
@Composable
internal fun DatePresetChip(
    preset: TaskQuickCreateDatePreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Custom has no fixed text and gives an empty label here. CustomDatePresetChip is the
    // composable in this file that shows a custom date.
    val label: String = when (preset) {
        TaskQuickCreateDatePreset.Today -> stringResource(R.string.task_quick_create_date_today)
        TaskQuickCreateDatePreset.Tomorrow -> stringResource(R.string.task_quick_create_date_tomorrow)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> stringResource(R.string.task_quick_create_date_day_after)
        TaskQuickCreateDatePreset.NextMonday -> stringResource(R.string.task_quick_create_date_next_monday)
        TaskQuickCreateDatePreset.Custom -> ""
    }

    val backgroundColor = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }

    // A selected chip uses the accent for its text and gets a 1dp accent border on the same 36dp
    // shape that clips the chip.
    val textColor = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black

    val shape = RoundedCornerShape(36.dp)
    // Order of modifiers: clip, then background, then the border when selected, then a ripple-free
    // click area, then the horizontal padding inside it.
    Box(
        modifier = Modifier
            .height(24.dp)
            .clip(shape)
            .background(backgroundColor)
            .then(if (selected) Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, shape) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Chip for a custom date: a calendar icon, the label when it is non-blank, and a trailing arrow,
 * all tinted with the accent while selected. With a null or blank label, only the two icons show.
 */
@Composable
internal fun CustomDatePresetChip(
    selected: Boolean,
    customDateLabel: String?,
    onClick: () -> Unit,
) {
    val backgroundColor = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    val borderModifier = if (selected) {
        Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp))
    } else {
        Modifier
    }

    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(borderModifier)
            .background(backgroundColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This icon carries the content description for the whole chip. The trailing arrow is
        // decorative and has none.
        Icon(
            painter = painterResource(R.drawable.ic_calendar),
            contentDescription = stringResource(R.string.task_quick_create_open_date_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) {
                ColorPalette.taskQuickCreateInputAccent
            } else {
                ColorPalette.neutral383838
            },
        )
        customDateLabel
            ?.takeIf { it.isNotBlank() }
            ?.let {
                Text(
                    text = it,
                    color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                    fontSize = 12.sp,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) {
                ColorPalette.taskQuickCreateInputAccent
            } else {
                ColorPalette.neutral383838
            },
        )
    }
}

// Duration and reminder preset chips: each draws a labelled, selectable chip that runs a click callback.
@Composable
internal fun DurationPresetChip(
    preset: TaskQuickCreateDurationPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // None shows its own text chip, and Custom shows an empty one. CustomDurationPresetChip is the
    // composable that draws a custom duration.
    val label = when (preset) {
        TaskQuickCreateDurationPreset.Min10 -> stringResource(R.string.task_quick_create_duration_10m)
        TaskQuickCreateDurationPreset.Min20 -> stringResource(R.string.task_quick_create_duration_20m)
        TaskQuickCreateDurationPreset.Min30 -> stringResource(R.string.task_quick_create_duration_30m)
        TaskQuickCreateDurationPreset.None -> stringResource(R.string.task_quick_create_duration_none)
        TaskQuickCreateDurationPreset.Custom -> ""
    }
    val bg = if (selected) ColorPalette.taskQuickCreateChipSelectedBg else ColorPalette.taskQuickCreateChipUnselectedBg
    val fg = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black
    val interactionSource = remember { MutableInteractionSource() }

    // Built in three steps: base height, shape and fill; then an optional accent border; then
    // click handling and inner padding.
    val baseModifier = Modifier
        .height(24.dp)
        .clip(RoundedCornerShape(36.dp))
        .background(bg)

    val modifierWithBorder = if (selected) baseModifier.then(Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp)))
    else baseModifier

    val modifier = modifierWithBorder
        .clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
        .padding(horizontal = 12.dp)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Same structure and modifier chain as DurationPresetChip, with labels for the reminder hours.
 * Custom again yields an empty label.
 */
@Composable
internal fun ReminderPresetChip(
    preset: TaskQuickCreateReminderPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val label = when (preset) {
        TaskQuickCreateReminderPreset.H07 -> stringResource(R.string.task_quick_create_reminder_7)
        TaskQuickCreateReminderPreset.H12 -> stringResource(R.string.task_quick_create_reminder_12)
        TaskQuickCreateReminderPreset.H19 -> stringResource(R.string.task_quick_create_reminder_19)
        TaskQuickCreateReminderPreset.None -> stringResource(R.string.task_quick_create_duration_none)
        TaskQuickCreateReminderPreset.Custom -> ""
    }
    val bg = if (selected) ColorPalette.taskQuickCreateChipSelectedBg else ColorPalette.taskQuickCreateChipUnselectedBg
    val fg = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black
    val interactionSource = remember { MutableInteractionSource() }

    val baseModifier = Modifier
        .height(24.dp)
        .clip(RoundedCornerShape(36.dp))
        .background(bg)

    val modifierWithBorder = if (selected) baseModifier.then(Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp)))
    else baseModifier

    val modifier = modifierWithBorder
        .clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
        .padding(horizontal = 12.dp)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}

// Preset chips of the task quick-create input panel: one for a custom reminder
// and one for a custom duration. Each draws a rounded, optionally bordered chip
// with an icon, an optional custom label and an arrow.

@Composable
internal fun CustomReminderPresetChip(
    selected: Boolean,
    customLabel: String?,
    onClick: () -> Unit
) {
    // The label is dropped when it is null or blank, leaving just the bell and the arrow.
    val customText = customLabel?.takeIf { it.isNotBlank() }
    val bg = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(
                if (selected) {
                    Modifier.border(
                        1.dp,
                        ColorPalette.taskQuickCreateInputAccent,
                        RoundedCornerShape(36.dp)
                    )
                } else {
                    Modifier
                }
            )
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bell icon carries the picker's content description. The arrow after the label has
        // none.
        Icon(
            painter = painterResource(R.drawable.ic_task_meta_bell),
            contentDescription = stringResource(R.string.task_quick_create_open_reminder_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
        customText?.let { text ->
            Text(
                text = text,
                color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                fontSize = 12.sp,
                fontFamily = pingFangScFontFamily,
                lineHeight = 12.sp,
                maxLines = 1
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
    }
}

/**
 * Same layout as CustomReminderPresetChip, with the clock icon and the duration picker's content
 * description.
 */
@Composable
internal fun CustomDurationPresetChip(
    selected: Boolean,
    customLabel: String?,
    onClick: () -> Unit
) {
    // A null or blank label removes the text slot entirely, so the chip shrinks to two icons.
    val customText = customLabel?.takeIf { it.isNotBlank() }
    val bg = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(
                if (selected) {
                    Modifier.border(
                        1.dp,
                        ColorPalette.taskQuickCreateInputAccent,
                        RoundedCornerShape(36.dp)
                    )
                } else {
                    Modifier
                }
            )
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_task_meta_clock),
            contentDescription = stringResource(R.string.task_quick_create_open_duration_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
        customText?.let { text ->
            Text(
                text = text,
                color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                fontSize = 12.sp,
                fontFamily = pingFangScFontFamily,
                lineHeight = 12.sp,
                maxLines = 1
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
    }
}

/**
 * Preview with empty text: placeholder shown, no clear button, grey send circle. Arguments are
 * positional, so they must follow TaskQuickCreateInputPanel's parameter order. The final two
 * booleans land on isVoiceRecording and requestFocusWhenVisible.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_Default() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue(""),
      {},
      TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Today, {}, null),
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Date,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      TaskQuickCreateDurationPreset.None,
      null,
      TaskQuickCreateReminderPreset.None,
      null,
      false,
      false,
    )
  }
}

/**
 * Non-blank title: the clear button appears and the send circle switches to the accent colour.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_Filled() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("数学"),
      {},
      TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Today, {}, null),
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Date,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      TaskQuickCreateDurationPreset.None,
      null,
      TaskQuickCreateReminderPreset.None,
      null,
      false,
      false,
    )
  }
}

/**
 * Due date ten days ahead, with the banner flag on. Since the slot is Date, the banner condition
 * fails and the chip row is shown.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_CustomDateChip() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("面试"),
      {},
      TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Today, {}, null),
      LocalDate.now().plusDays(10),
      TaskQuickCreateBottomBarSlot.Date,
      {},
      {},
      {},
      {},
      {},
      {},
      true,
      {},
      TaskQuickCreateDurationPreset.None,
      null,
      TaskQuickCreateReminderPreset.None,
      null,
      false,
      false,
    )
  }
}

/**
 * ExpectedDuration row with the Clock slot selected. A custom duration label is passed, but the
 * preset is None, so quickCreateDurationBottomSummary returns null and the clock chip shows its
 * icon only.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ExpectedDuration() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("验证预期时长"),
      {},
      TaskQuickCreateMiddleRow.ExpectedDuration(TaskQuickCreateDurationPreset.None, {}, null, {}),
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Clock,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      TaskQuickCreateDurationPreset.None,
      "25",
      TaskQuickCreateReminderPreset.None,
      null,
      false,
      false,
    )
  }
}

/**
 * ReminderTime row with the Reminder slot selected. As in the duration preview, the custom label
 * is ignored while the preset is None.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ReminderTime() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("验证提醒时间"),
      {},
      TaskQuickCreateMiddleRow.ReminderTime(TaskQuickCreateReminderPreset.None, {}, null, {}),
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Reminder,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      TaskQuickCreateDurationPreset.None,
      null,
      TaskQuickCreateReminderPreset.None,
      "16:50",
      false,
      false,
    )
  }
}

/**
 * ReminderTime row with empty text. The last argument sets requestFocusWhenVisible, so the delayed
 * focus effect runs as well as the initial one.
 */
@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ReminderNotifBanner() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue(""),
      {},
      TaskQuickCreateMiddleRow.ReminderTime(TaskQuickCreateReminderPreset.None, {}, null, {}),
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Reminder,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      TaskQuickCreateDurationPreset.None,
      null,
      TaskQuickCreateReminderPreset.None,
      null,
      false,
      true,
    )
  }
}

/** 底栏左侧日期/标签摘要（24dp·圆角 14·12.sp·Normal） */
@Composable
internal fun QuickCreateSelectedDateSummary(
    label: String,
    /** 为 true 时显示摘要底色，否则底色透明 */
    selectedInBottomBar: Boolean,
    onClick: () -> Unit,
) {
    // Remembered, so the interaction source survives recomposition. No indication is drawn, unlike
    // the clock and bell chips, which show a ripple.
    val chipInteraction = remember { MutableInteractionSource() }
    // The label is limited to one line, so a long formatted date is cut off rather than making the
    // chip taller than 24dp.
    Row(
        modifier =
        Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selectedInBottomBar) ColorPalette.taskQuickCreateSummaryChipBg else Color.Transparent)
            .clickable(
                interactionSource = chipInteraction,
                indication = null,
                onClick = onClick,
            ).padding(horizontal = 8.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon without a description. The label text next to it is what accessibility
        // services read.
        Icon(
            painter = painterResource(R.drawable.ic_calendar),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ColorPalette.neutral383838,
        )
        Text(
            text = label,
            color = ColorPalette.neutral383838,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 12.sp,
            maxLines = 1,
        )
    }
}

/**
 * Clock counterpart of ToolbarBellToggleButton, with the same height, 14dp shape, colour table and
 * ripple tint. Press state is read through the by delegate instead of .value.
 */
@Composable
internal fun ToolbarClockToggleButton(
    selected: Boolean,
    summaryText: String?,
    onClick: () -> Unit,
    contentDescription: String?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // 底色由选中与按下状态共同决定
    val bg =
        when {
            !selected && !pressed -> Color.Transparent
            !selected && pressed -> ColorPalette.taskQuickCreateChipUnselectedBg.copy(alpha = 0.45f)
            selected && pressed -> ColorPalette.taskQuickCreateChipUnselectedBg
            else -> ColorPalette.taskQuickCreateSummaryChipBg
        }
    val iconTint = ColorPalette.neutral383838
    Box(
        modifier =
        Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = ColorPalette.taskQuickCreateInputAccent.copy(alpha = 0.22f)),
                onClick = onClick,
            ).padding(horizontal = 8.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_task_meta_clock),
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
            // A null or blank summary, as returned for None or for an empty custom duration, shows
            // the icon alone.
            if (!summaryText.isNullOrBlank()) {
                Text(
                    text = summaryText,
                    color = iconTint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Single-line title field of the quick-create panel: placeholder while empty, a clear button while
 * there is text, and the theme-coloured cursor.
 */
@Composable
internal fun TaskQuickCreateTextField(
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    inputTextStyle: TextStyle,
    fieldInteractionSource: MutableInteractionSource,
    focusRequester: FocusRequester,
    hasText: Boolean,
    modifier: Modifier = Modifier,
    placeholder: String,
) {
    // singleLine keeps the field to one line. The field is at least 54dp high. That is more than
    // the decoration's 16dp top and bottom padding around a 16sp line, which comes to 48dp at
    // default font scale, so the minimum height sets the size. The decoration gets an empty string
    // whenever the text is blank: two spaces show the placeholder and hide the clear button.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier
            .heightIn(min = 54.dp)
            .fillMaxWidth()
            .focusRequester(focusRequester),
        textStyle = inputTextStyle,
        singleLine = true,
        maxLines = 1,
        interactionSource = fieldInteractionSource,
        cursorBrush = SolidColor(ColorPalette.taskQuickCreateInputAccent),
        decorationBox = inputFieldDecoration(if (hasText) text.text else "", onTextChange, placeholder, inputTextStyle),
    )
}

/** Decoration of the title field: placeholder over an empty field, clear button after text. */
internal fun inputFieldDecoration(
    textValue: String,
    onTextChange: (TextFieldValue) -> Unit,
    placeholder: String,
    inputTextStyle: TextStyle,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder and the real field share one Box, so the placeholder sits at the same
        // start position the cursor uses.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // Tests the value passed in by TaskQuickCreateTextField, which is already empty when
            // the text is blank.
            if (textValue.isEmpty()) {
                Text(
                    text = placeholder,
                    style = inputTextStyle.copy(color = ColorPalette.taskQuickCreateInputPlaceholder),
                    maxLines = 1,
                )
            }
            // Drawn after the placeholder, so typed text and the cursor appear on top of it.
            innerTextField()
        }
        // The clear button appears only when there is visible text. Tapping it sends a fresh empty
        // TextFieldValue through onTextChange, which also resets the selection to 0.
        if (textValue.isNotEmpty()) {
            Spacer(modifier = Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(ColorPalette.taskQuickCreateInputClearCircleBg)
                    .clickable { onTextChange(TextFieldValue("")) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}

/** Places the title field at the top of the panel's ConstraintLayout, full width. */
internal fun ConstrainScope.inputFieldLayoutConstraints() {
    // The same four constraints as the inline block on the input reference in
    // TaskQuickCreateInputPanel: top-aligned and filling the width between the parent's edges.
    start.linkTo(parent.start)
    end.linkTo(parent.end)
    top.linkTo(parent.top)
    width = Dimension.fillToConstraints
}

/**
 * Returns the LazyRow content for a DueDate row. The panel calls it inside remember(mr,
 * onOpenDatePicker), so the lambda is built again only when the row or the callback changes.
 */
private fun dateChipItems(
    datePresets: List<TaskQuickCreateDatePreset>,
    row: TaskQuickCreateMiddleRow.DueDate,
    onOpenDatePicker: () -> Unit,
): LazyListScope.() -> Unit = ChipRowContent(datePresets, row, onOpenDatePicker)

/**
 * Same as dateChipItems for a DateSelection row, built by DatePresetChipsRowContent with the same
 * presets and callback.
 */
private fun dateSelectionChipItems(
    datePresets: List<TaskQuickCreateDatePreset>,
    row: TaskQuickCreateMiddleRow.DateSelection,
    onOpenDatePicker: () -> Unit,
): LazyListScope.() -> Unit = DatePresetChipsRowContent(datePresets, row, onOpenDatePicker)

/**
 * Returns the duration row's LazyRow content. It takes no date callback, so the panel keys its
 * remember on the row alone.
 */
private fun durationChipItems(
    durationPresets: List<TaskQuickCreateDurationPreset>,
    row: TaskQuickCreateMiddleRow.ExpectedDuration,
): LazyListScope.() -> Unit = DurationPresetLazyRow(durationPresets, row)

/**
 * Returns the reminder row's LazyRow content. Like the duration builder, it takes only the presets
 * and the row.
 */
private fun reminderChipItems(
    reminderPresets: List<TaskQuickCreateReminderPreset>,
    row: TaskQuickCreateMiddleRow.ReminderTime,
): LazyListScope.() -> Unit = ReminderPresetLazyRow(reminderPresets, row)
