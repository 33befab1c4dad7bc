package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

internal object ThreeLevelRegionBottomSheetSingletons {
    /**
     * Fixed hint text with loading and error off, so the loaded state shows; callbacks are empty.
     */
    val regionPickerContent: @Composable () -> Unit = {
        ThreeLevelRegionBottomSheet(
            visible = true,
            title = "环境因子",
            subTitle = "选择出生地点信息，获取你的成长环境因子～",
            currentRegionHint = "江苏省 南京市 玄武区",
            isLoading = false,
            hasError = false,
            pickerSheetStyle = PickerSheetStyle.Onboarding,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
