package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.Composable

/**
 * Preview content for [MoveToTodayDialogContent]: sample groups with some selected, and with none selected.
 */
internal object ComposableSingletonsMoveToTodayDialogKt {
  /**
   * Preview with IDs 1 through 4 selected; the flag is false and every callback does nothing.
   */
  internal val `lambda$286910394`: @Composable () -> Unit = {
    MoveToTodayDialogContent(previewMoveToTodaySampleGroups(), setOf(1L, 2L, 3L,
        4L), false, {}, {}, {})
  }

  /**
   * Empty selection shows the none-selected state.
   */
  internal val `lambda$1448162791`: @Composable () -> Unit = {
    MoveToTodayDialogContent(previewMoveToTodaySampleGroups(), emptySet(),
        false, {}, {}, {})
  }
}
