/*
 * Six fixed calls of TaskQuickCreateInputPanel that show the panel under date selection (an empty
 * title, a Tomorrow preset and a Custom preset), then with the duration and reminder middle rows.
 * Every callback is an empty lambda, so the panel renders with no state holder behind it. Only the
 * three calls with a duration or reminder middle row pass the longer trailing argument list.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import java.time.LocalDate

/**
 * Preview content for [TaskQuickCreateInputPanel] in its date, duration and reminder states.
 */
internal object ComposableSingletonsTaskQuickCreateInputPanelKt {
  /**
   * The text is empty under the Today preset, and the date comes from LocalDate.now(), so the
   * shown date follows the device clock.
   */
  internal val `lambda$_1231062576`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue(""), {},
        TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Today, {}, null),
        LocalDate.now(), TaskQuickCreateBottomBarSlot.Date, {}, {}, {}, {}, {}, {})
  }

  /**
   * The Tomorrow preset is paired with now plus one day, so the preset and the date agree.
   */
  internal val `lambda$1104274823`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue("读完《原子习惯》第 2 章"), {},
        TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Tomorrow, {}, null),
        LocalDate.now().plusDays(1L), TaskQuickCreateBottomBarSlot.Date, {}, {}, {}, {}, {}, {})
  }

  /**
   * Only the Custom preset passes a label string to DateSelection; Today and Tomorrow pass null
   * there.
   */
  internal val `lambda$_411569456`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue("写周报"), {},
        TaskQuickCreateMiddleRow.DateSelection(TaskQuickCreateDatePreset.Custom, {}, "4月25日"),
        LocalDate.of(2026, 4, 25), TaskQuickCreateBottomBarSlot.Date, {}, {}, {}, {}, {}, {})
  }

  /**
   * The Clock slot is shown with an ExpectedDuration row set to None, while the trailing arguments
   * pass false, Min10 and a None reminder.
   */
  internal val `lambda$_1251338543`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue("完成40个波比跳"), {},
        TaskQuickCreateMiddleRow.ExpectedDuration(TaskQuickCreateDurationPreset.None, {}, null, {}),
        LocalDate.of(2026, 5, 29), TaskQuickCreateBottomBarSlot.Clock, {}, {}, {}, {}, {}, {},
        false, {}, TaskQuickCreateDurationPreset.Min10, null,
        TaskQuickCreateReminderPreset.None, null)
  }

  /**
   * H12 appears both in the ReminderTime row and in the trailing reminder argument, under the
   * Reminder slot.
   */
  internal val `lambda$1161415748`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue("记得喝水"), {},
        TaskQuickCreateMiddleRow.ReminderTime(TaskQuickCreateReminderPreset.H12, {}, null, {}),
        LocalDate.of(2026, 5, 29), TaskQuickCreateBottomBarSlot.Reminder, {}, {}, {}, {}, {}, {},
        false, {}, TaskQuickCreateDurationPreset.None, null,
        TaskQuickCreateReminderPreset.H12, null)
  }

  /**
   * Passes true, with a Custom duration whose label is "60min", while the reminder row stays at
   * None.
   */
  internal val `lambda$_1168597831`: @Composable () -> Unit = {
    TaskQuickCreateInputPanel(Modifier, TextFieldValue("完成40个波比跳"), {},
        TaskQuickCreateMiddleRow.ReminderTime(TaskQuickCreateReminderPreset.None, {}, null, {}),
        LocalDate.of(2026, 5, 29), TaskQuickCreateBottomBarSlot.Reminder, {}, {}, {}, {}, {}, {},
        true, {}, TaskQuickCreateDurationPreset.Custom, "60min",
        TaskQuickCreateReminderPreset.None, null)
  }
}
