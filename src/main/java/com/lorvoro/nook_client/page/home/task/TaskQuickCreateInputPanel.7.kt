package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import java.time.LocalDate

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_Default() {
  NookclientTheme {
    // Arguments are positional, so they must follow the panel's parameter order. Many slots share
    // a type (empty lambdas, nullable strings, booleans), so a reordered signature would still
    // compile here but preview the wrong state.
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue(""),
      {},
      TaskQuickCreateMiddleRow.Date,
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
      null,
      null,
      null,
      null,
      false,
      false,
    )
  }
}

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_Filled() {
  NookclientTheme {
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("数学"),
      {},
      TaskQuickCreateMiddleRow.Date,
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
      null,
      null,
      null,
      null,
      false,
      false,
    )
  }
}

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_CustomDateChip() {
  NookclientTheme {
    // plusDays(10) keeps the date off today on whatever day the preview renders, and the boolean
    // below is true; those two arguments are the change from the Default preview.
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("面试"),
      {},
      TaskQuickCreateMiddleRow.Date,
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
      null,
      null,
      null,
      null,
      false,
      false,
    )
  }
}

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ExpectedDuration() {
  NookclientTheme {
    // "25" sits in the second of the four nullable slots, with the Duration row and slot selected.
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("验证预期时长"),
      {},
      TaskQuickCreateMiddleRow.Duration,
      LocalDate.now(),
      TaskQuickCreateBottomBarSlot.Duration,
      {},
      {},
      {},
      {},
      {},
      {},
      false,
      {},
      null,
      "25",
      null,
      null,
      false,
      false,
    )
  }
}

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ReminderTime() {
  NookclientTheme {
    // "16:50" sits in the fourth nullable slot.
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue("验证提醒时间"),
      {},
      TaskQuickCreateMiddleRow.Reminder,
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
      null,
      null,
      null,
      "16:50",
      false,
      false,
    )
  }
}

@Preview
@Composable
private fun TaskQuickCreateInputPanelPreview_ReminderNotifBanner() {
  NookclientTheme {
    // Only the final boolean is true; the text stays empty.
    TaskQuickCreateInputPanel(
      Modifier,
      TextFieldValue(""),
      {},
      TaskQuickCreateMiddleRow.Reminder,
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
      null,
      null,
      null,
      null,
      false,
      true,
    )
  }
}
