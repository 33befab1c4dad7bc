/*
 * Keeps two ready-made MultiColumnPickerBottomSheet lambdas: a one-column picker in onboarding
 * style and a five-column date and time picker. Both are always visible, and their callbacks do
 * nothing.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object MultiColumnPickerBottomSheetSingletons {
    /**
     * columns, initialSelection and loopEnabled are parallel lists with one entry per column; here
     * there is one column of two options, with index 0 selected.
     */
    val genderPickerContent: @Composable () -> Unit = {
        MultiColumnPickerBottomSheet(
            visible = true,
            title = "生理特征",
            columns = listOf(listOf("男", "女")),
            initialSelection = listOf(0),
            loopEnabled = listOf(false),
            subtitleText = "选择你的生理特征，激活生存载体",
            style = PickerSheetStyle.Onboarding,
            fixedContentHeight = 357.dp,
            onDismiss = {},
            onConfirm = {},
            onboardingWheelHighlightCornerRadius = 40.dp
        )
    }
    /**
     * Minutes step by 5, which gives 12 entries from 0 to 55. Year index 2 within 2000..2005
     * selects 2002, and hour index 12 selects 12.
     */
    val birthDatePickerContent: @Composable () -> Unit = {
        MultiColumnPickerBottomSheet(
            visible = true,
            title = "选择出生日期",
            columns = listOf(
                (2000..2005).map { "${it}年" },
                (1..12).map { "${it}月" },
                (1..31).map { "${it}日" },
                (0..23).map { "${it}时" },
                (0..59 step 5).map { "${it}分" },
            ),
            initialSelection = listOf(2, 0, 0, 12, 0),
            loopEnabled = listOf(true, true, true, true, true),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
