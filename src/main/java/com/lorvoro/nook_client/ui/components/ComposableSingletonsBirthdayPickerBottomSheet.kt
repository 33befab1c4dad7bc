/*
 * Defines one preview lambda that opens BirthdayPickerBottomSheet in its visible state. It first
 * collects sample values in locals, then passes them by name. The sheet uses onboarding styling
 * and a fixed content height taken from birthdayPickerSheetContentHeightDp. Its cancel and confirm
 * handlers do nothing.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

object ComposableSingletonsBirthdayPickerBottomSheetKt {
    /**
     * The initial birthday is date-and-time text, here "2000-01-01 12:00". It is passed with
     * defaultYear 2000 so the sample opening date and the default year agree.
     */
    internal val birthdayPickerSheetPreview: @Composable () -> Unit = {
        val preview_initialDateTimeString = "2000-01-01 12:00"
        val preview_initialYear = 2000
        val preview_initialIsBirthdayUnknown = true
        
        val preview_title = "生命历程"
        val preview_subtitle = "选择出生时间信息，生辰将决定你在各个成长阶段里的变化轨迹～"
        val preview_enableHalfExpandedStep = false
        val preview_showWheelHeaderCancelConfirm = false
        val preview_pickerSheetStyle: PickerSheetStyle = PickerSheetStyle.Onboarding
        val preview_sheetContentHeightDp = birthdayPickerSheetContentHeightDp
        val preview_onCancelButtonClick = { }
        val preview_onConfirmButtonClick: (String) -> Unit = { }
        
        BirthdayPickerBottomSheet(
            visible = true,//显示与否
            title = preview_title,
            initialBirthday = preview_initialDateTimeString,
            defaultYear = preview_initialYear,
            subtitleText = preview_subtitle,
            style=preview_pickerSheetStyle,
            fixedContentHeight = preview_sheetContentHeightDp,
            onDismiss = preview_onCancelButtonClick,
            onConfirm = preview_onConfirmButtonClick
        )
    }

}
