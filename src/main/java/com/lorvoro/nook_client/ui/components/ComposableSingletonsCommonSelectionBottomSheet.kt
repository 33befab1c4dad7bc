/*
 * Keeps two composable lambdas on a singleton: an empty one, and a preview of
 * CommonSelectionBottomSheet opened over five sample place names.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

object ComposableSingletonsCommonSelectionBottomSheetKt {
    internal val emptyLambda: @Composable () -> Unit = {
        
    }

    /**
     * selectedIndex 0 picks the first option, "中国", which is the same text given as confirmText.
     */
    internal val selectionSheetPreview: @Composable () -> Unit = {
        val options = listOf("中国", "安哥拉", "阿富汗", "阿拉斯加", "阿尔巴尼亚")
        CommonSelectionBottomSheet(
            isVisible = true,
            title = "选择出生地",
            options = options,
            selectedIndex = 0,
            confirmText = "中国",
            placeholder = "选择选项",
            onCancelButtonClick = {},
            onConfirmButtonClick = {},
        )
    }

}
