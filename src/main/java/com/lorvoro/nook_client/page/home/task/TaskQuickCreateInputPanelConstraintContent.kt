/*
 * Builds the quick-create task panel inside a ConstraintLayout: an editor at the top, a chip
 * toolbar, a full-width divider, and a bottom row of summaries, a mic button and a send button.
 * The content class is invoked as a composable lambda. On each pass it writes the shared tracker,
 * resets the scope, creates five refs and chains the children, so the toolbar hangs off the
 * divider and the divider hangs off the parent bottom. Values arrive as constructor parameters and
 * taps leave through the callbacks. After composition a side effect either records the scope in
 * the shared start and end states or signals the channel. The suppression lets the file compile
 * against members not normally visible to it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import java.time.LocalDate
import kotlinx.coroutines.channels.Channel

/**
 * Holds every input the panel needs as fields and is itself the composable content lambda. The
 * shared states, ref, scope and channel come from the caller and are only written here. The same
 * scope object is reused across passes, which is why invoke resets it before creating refs.
 */
private class TaskQuickCreateInputPanelConstraintContent(
  private val contentTracker: MutableState<Unit>,
  private val compositionSource: Ref<CompositionSource>,
  private val scope: ConstraintLayoutScope,
  private val channel: Channel<Unit>,
  private val start: MutableState<Any>,
  private val end: MutableState<Any>,
  private val textValue: String,
  private val fieldColors: TextFieldColors,
  private val focusRequester: FocusRequester,
  private val text: TextFieldValue,
  private val onTextChange: (TextFieldValue) -> Unit,
  private val inputTextStyle: TextStyle,
  private val interactionSource: MutableInteractionSource,
  private val placeholder: String,
  private val showReminderNotificationBanner: Boolean,
  private val bottomBarSlot: TaskQuickCreateBottomBarSlot,
  private val onReminderNotificationBannerOpenSettings: () -> Unit,
  private val middleRow: TaskQuickCreateMiddleRow,
  private val dateChipListState: LazyListState,
  private val onOpenDatePicker: () -> Unit,
  private val durationChipListState: LazyListState,
  private val reminderChipListState: LazyListState,
  private val chipPresets: List<TaskQuickCreateDatePreset>,
  private val durationPresets: List<TaskQuickCreateDurationPreset>,
  private val reminderPresets: List<TaskQuickCreateReminderPreset>,
  private val selectedDueDate: LocalDate,
  private val selectedDurationPreset: TaskQuickCreateDurationPreset,
  private val customDurationLabel: String?,
  private val selectedReminderPreset: TaskQuickCreateReminderPreset,
  private val customReminderLabel: String?,
  private val onBottomBarDateSlotClick: () -> Unit,
  private val onBottomBarClockSlotClick: () -> Unit,
  private val onBottomBarBellSlotClick: () -> Unit,
  private val onVoiceClick: () -> Unit,
  private val onSendClick: () -> Unit,
  private val isVoiceRecording: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Written at the start of every pass, before any child is composed, so the shared tracker
    // state is touched each time this content runs.
    contentTracker.value = Unit
    // Only the first setter wins here: the source moves from Unknown to Content, and any other
    // value already stored is left as it is.
    if (compositionSource.value === CompositionSource.Unknown)
      compositionSource.value = CompositionSource.Content
    // Clears the scope's refs and helpers from the previous pass so createRefs and the barrier
    // below are built from a clean state; without it each recomposition would hand out different
    // refs than the last.
    scope.reset()
    // Destructuring takes the first five refs in a fixed order, so each child gets the same ref on
    // every pass.
    val (editorArea, inputArea, bottomToolbar, middleMenu, bottomInfo) = scope.createRefs()
    // A barrier over the editor alone, so the gap below starts wherever the editor's bottom edge
    // lands.
    val taskQuickCreateMenuBottomBarrier = scope.createBottomBarrier(editorArea)
    // Blank text, such as an empty field or only spaces, leaves the send button in its inactive
    // colour and disables its click.
    val sendButtonEnabled = textValue.isNotBlank()

    // Remembered so the send button keeps one interaction source across recompositions.
    val sendInteractionSource = remember {
      return@remember MutableInteractionSource()
    }
    // Gives the editor the selection handle and highlight colours taken from the supplied field
    // colours.
    CompositionLocalProvider(LocalTextSelectionColors provides fieldColors.textSelectionColors)
      {
        // Builds the editor content object and invokes it at once inside the provider, placing it
        // on the editorArea ref.
        InputFieldContent(scope, editorArea, focusRequester, text,
          onTextChange, inputTextStyle, interactionSource, textValue, placeholder)()
      }
    // The gap spans from the editor barrier down to the toolbar top, so it grows or shrinks with
    // the space left between them.
    val inputAreaModifier = with(scope) {
      Modifier.constrainAs(inputArea) {
        top.linkTo(taskQuickCreateMenuBottomBarrier)
        bottom.linkTo(bottomToolbar.top)
      }
    }
    val gapInteractionSource = remember {
      return@remember MutableInteractionSource()
    }
    // A remembered no-op keeps the same click lambda instance on each pass.
    val onGapClick = remember {
      return@remember {}
    }

    // Swallows taps on the gap without any visual indication
    Spacer(inputAreaModifier.clickable(interactionSource =
      gapInteractionSource, indication = null, onClick = onGapClick))
    // The toolbar has only a bottom link, to the divider's top, so it sits directly above the
    // divider at its own measured height.
    val bottomToolbarModifier = with(scope) {
      Modifier.constrainAs(bottomToolbar) {
        bottom.linkTo(middleMenu.top)
      }
    }.fillMaxWidth()
    Row(bottomToolbarModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
        Alignment.CenterVertically)
      {
        // The permission banner replaces the caption and chips only while the Reminder slot is
        // active and the banner flag is set; with any other slot the chips show even if the flag
        // is true.
        if (showReminderNotificationBanner && bottomBarSlot ==
            TaskQuickCreateBottomBarSlot.Reminder)
          TaskNotificationPermissionBanner(onOpenSettings =
              onReminderNotificationBannerOpenSettings, modifier = Modifier.fillMaxWidth())
        else
          {
            val labelRow = middleRow
            // Each of the four middle-row kinds picks its own caption; for example DueDate shows
            // the start-time label, not a due-date one.
            val middleRowLabel = when(labelRow) {
                 is TaskQuickCreateMiddleRow.DueDate ->stringResource(R.string.task_quick_create_start_time_label)
                 is TaskQuickCreateMiddleRow.DateSelection ->stringResource(R.string.task_quick_create_date_selection_label)
                 is TaskQuickCreateMiddleRow.ExpectedDuration ->stringResource(R.string.task_quick_create_expected_duration_label)
                 is TaskQuickCreateMiddleRow.ReminderTime ->stringResource(R.string.task_quick_create_reminder_time_label)
            }
            Text(text = middleRowLabel, color = ColorPalette.neutral383838.copy(alpha =
                0.5f), fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily =
                pingFangScFontFamily, lineHeight = 14.sp)
            val chipRow = middleRow
            when (chipRow) {
              is TaskQuickCreateMiddleRow.DueDate ->
                {
                  // Weight makes the chip list take the width left after the caption.
                  val modifier = Modifier.weight(1f)
                  // DueDate and DateSelection share the date list state, so the scroll position
                  // carries over when switching between them.
                  val chipListState = dateChipListState
                  val chipArrangement = Arrangement.spacedBy(8.dp)
                  val chipVerticalAlignment = Alignment.CenterVertically
                  // Rebuilt only when the row value or the date-picker callback changes; other
                  // recompositions reuse the same content lambda.
                  val chipContent = remember(chipRow, onOpenDatePicker) {
                    return@remember ChipRowContent(chipPresets,
                      chipRow, onOpenDatePicker)
                  }

                  LazyRow(modifier = modifier, state = chipListState, horizontalArrangement =
                      chipArrangement, verticalAlignment = chipVerticalAlignment, content =
                      chipContent)
                }
              is TaskQuickCreateMiddleRow.DateSelection ->
                {
                  val modifier = Modifier.weight(1f)
                  val chipListState = dateChipListState
                  val chipArrangement = Arrangement.spacedBy(8.dp)
                  val chipVerticalAlignment = Alignment.CenterVertically
                  // Same inputs and keys as the DueDate case, but built as the date-preset chip
                  // content instead.
                  val chipContent = remember(chipRow, onOpenDatePicker) {
                    return@remember DatePresetChipsRowContent(chipPresets,
                      chipRow, onOpenDatePicker)
                  }

                  LazyRow(modifier = modifier, state = chipListState, horizontalArrangement =
                      chipArrangement, verticalAlignment = chipVerticalAlignment, content =
                      chipContent)
                }
              is TaskQuickCreateMiddleRow.ExpectedDuration ->
                {
                  val modifier = Modifier.weight(1f)
                  val chipListState = durationChipListState
                  val chipArrangement = Arrangement.spacedBy(8.dp)
                  val chipVerticalAlignment = Alignment.CenterVertically
                  // Keyed on the row alone, since duration chips take no date-picker callback.
                  val chipContent = remember(chipRow) {
                    return@remember DurationPresetLazyRow(durationPresets,
                      chipRow)
                  }

                  LazyRow(modifier = modifier, state = chipListState, horizontalArrangement =
                      chipArrangement, verticalAlignment = chipVerticalAlignment, content =
                      chipContent)
                }
              is TaskQuickCreateMiddleRow.ReminderTime ->
                {
                  val modifier = Modifier.weight(1f)
                  // Reminder chips keep their own list state, separate from the date and duration
                  // lists.
                  val chipListState = reminderChipListState
                  val chipArrangement = Arrangement.spacedBy(8.dp)
                  val chipVerticalAlignment = Alignment.CenterVertically
                  val chipContent = remember(chipRow) {
                    return@remember ReminderPresetLazyRow(reminderPresets,
                      chipRow)
                  }

                  LazyRow(modifier = modifier, state = chipListState, horizontalArrangement =
                      chipArrangement, verticalAlignment = chipVerticalAlignment, content =
                      chipContent)
                }
            }
          }
      }
    val middleMenuModifier = with(scope) {
      // Spans the full parent width and ends 40dp above the bottom; the toolbar sits on it and the
      // info row fills that 40dp band beneath it.
      Modifier.constrainAs(middleMenu) {
        start.linkTo(parent.start)
        end.linkTo(parent.end)
        bottom.linkTo(parent.bottom, margin = 40.dp)
      }
    }
    val dividerThickness = 1.dp
    val dividerColor = ColorPalette.taskQuickCreatePanelDivider
    // This 1dp divider is the middleMenu ref itself, so it is the anchor for both the toolbar
    // above and the info row below.
    HorizontalDivider(modifier = middleMenuModifier, thickness = dividerThickness, color =
        dividerColor)
    // Top and bottom links bound the row to the 40dp band under the divider, and fillMaxHeight
    // stretches it to that band.
    val bottomInfoModifier = with(scope) {
      Modifier.constrainAs(bottomInfo) {
        top.linkTo(middleMenu.bottom)
        bottom.linkTo(parent.bottom)
      }
    }.fillMaxWidth().fillMaxHeight()
    Row(bottomInfoModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
        Alignment.CenterVertically)
      {
        // Summaries come from the current selections; the custom labels, which may be null, are
        // passed along with the chosen presets.
        val dateLabel = quickCreateDateBottomBarLabel(middleRow, selectedDueDate)
        val durationLabel = quickCreateDurationBottomSummary(selectedDurationPreset,
            customDurationLabel)
        val reminderLabel = quickCreateReminderBottomSummary(selectedReminderPreset,
            customReminderLabel)
        // Each of the three toggles shows as selected only when bottomBarSlot names its slot; its
        // click callback hands the choice back to the caller.
        QuickCreateSelectedDateSummary(label = dateLabel, selectedInBottomBar =
            bottomBarSlot == TaskQuickCreateBottomBarSlot.Date, onClick =
            onBottomBarDateSlotClick)
        ToolbarClockToggleButton(selected = bottomBarSlot ==
            TaskQuickCreateBottomBarSlot.Clock, summaryText = durationLabel, onClick =
            onBottomBarClockSlotClick, contentDescription = stringResource(
            R.string.task_quick_create_toolbar_clock_cd))
        ToolbarBellToggleButton(selected = bottomBarSlot ==
            TaskQuickCreateBottomBarSlot.Reminder, summaryText = reminderLabel, onClick =
            onBottomBarBellSlotClick, contentDescription = stringResource(
            R.string.task_quick_create_toolbar_bell_cd))
        // Weight pushes the divider, mic and send button to the row's end.
        val fillerModifier = Modifier.weight(1f).fillMaxHeight()
        val fillerInteractionSource = remember {
          return@remember MutableInteractionSource()
        }
        val onFillerClick = remember {
          return@remember {}
        }

        // Fills the remaining width and swallows taps without any visual indication
        Box(fillerModifier.clickable(interactionSource = fillerInteractionSource,
            indication = null, onClick = onFillerClick))
        val dividerModifier = Modifier.height(20.dp)
        val verticalDividerThickness = 1.dp
        val verticalDividerColor = ColorPalette.divider
        VerticalDivider(modifier = dividerModifier, thickness = verticalDividerThickness,
            color = verticalDividerColor)
        val micInteractionSource = remember {
          return@remember MutableInteractionSource()
        }
        // Clip comes before clickable so the touch area is the 24dp circle rather than its square;
        // the 12dp start padding spaces it from the divider.
        val mic_btn_modifier = Modifier.padding(start = 12.dp).size(24.dp).clip(CircleShape)
            .clickable(interactionSource = micInteractionSource, indication = null,
            onClick = onVoiceClick)
        Box(mic_btn_modifier, contentAlignment = Alignment.Center)
          {
            // While recording the mic is a 24dp untinted image; otherwise it is a 22dp icon tinted
            // neutral.
            if (isVoiceRecording)
              {
                val micPainter = painterResource(R.drawable.ic_mic_recording)
                val micDescription = stringResource(R.string.task_quick_create_voice)
                val micModifier = Modifier.size(24.dp)
                Image(micPainter, micDescription, micModifier)
              }
            else
              {
                val micPainter = painterResource(R.drawable.ic_mic)
                val micDescription = stringResource(R.string.task_quick_create_voice)
                val micModifier = Modifier.size(22.dp)
                val micTint = ColorPalette.neutral383838
                Icon(micPainter, micDescription, micModifier, tint =
                    micTint)
              }
          }
        // Theme colour when the text is not blank, the inactive send colour otherwise; with
        // enabled false the click never reaches onSendClick.
        val sendButtonBackground = if (sendButtonEnabled) ColorPalette.theme else
            ColorPalette.taskQuickCreateSendCircle
        val sendButtonModifier = Modifier.size(30.dp).clip(CircleShape)
            .background(sendButtonBackground)
            .clickable(interactionSource = sendInteractionSource, indication = null,
            enabled = sendButtonEnabled, onClick = onSendClick)
        Box(sendButtonModifier, contentAlignment = Alignment.Center)
          {
            val sendPainter = painterResource(R.drawable.ic_send)
            val sendDescription = stringResource(R.string.task_quick_create_send)
            val sendModifier = Modifier.size(14.dp)
            val sendTint = ColorPalette.white
            Icon(sendPainter, sendDescription, sendModifier, tint = sendTint)
          }
      }
    // Keyed on scope and channel, so the same side-effect object runs after every pass until
    // either of them changes.
    val constraintSideEffect = remember(scope, channel) {
      return@remember TaskQuickCreateConstraintSideEffect(scope, start, end, channel)
    }
    // SideEffect runs after each successful composition, so it sees the constraints declared in
    // this pass.
    SideEffect(constraintSideEffect)
  }
}

/**
 * Side effect run after each composition of [TaskQuickCreateInputPanelConstraintContent]: the first
 * run records the scope as both start and end state, later runs signal the channel that the
 * constraints changed.
 */
private class TaskQuickCreateConstraintSideEffect(
  private val scope: ConstraintLayoutScope,
  private val start: MutableState<Any>,
  private val end: MutableState<Any>,
  private val channel: Channel<Unit>,
) : () -> Unit {
  override fun invoke() {
    // Compares by identity, so a different scope object counts as a change even if it looks equal;
    // a mismatch in either state resets both.
    if (start.value !== scope || end.value !== scope) {
      start.value = scope
      // Copies start into end, so after this branch both hold the same scope and the next run goes
      // to the else branch.
      end.value = start.value
    } else {
      // trySend does not suspend; if the channel is full or closed the signal is dropped and the
      // result is ignored rather than thrown.
      channel.trySend(Unit)
    }
  }
}
