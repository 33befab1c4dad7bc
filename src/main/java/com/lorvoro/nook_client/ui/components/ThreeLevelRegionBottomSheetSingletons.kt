/*
 * Holds one fixed ThreeLevelRegionBottomSheet lambda, shown open with a title and subtitle.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

/**
 * initialAddress is a single string giving province, city and district separated by single spaces.
 */
internal object ThreeLevelRegionBottomSheetSingletons {
    /**
     * Fixed initial address in the onboarding style; callbacks are empty.
     */
    val regionPickerContent: @Composable () -> Unit = {
        ThreeLevelRegionBottomSheet(
            visible = true,
            title = "环境因子",
            subtitleText = "选择出生地点信息，获取你的成长环境因子～",
            initialAddress = "江苏省 南京市 玄武区",
            style = PickerSheetStyle.Onboarding,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
