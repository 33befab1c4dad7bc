package com.lorvoro.nook_client.ui.components

import androidx.compose.ui.unit.dp

/** 對話框的外觀尺寸常數 */
internal object DialogMetrics {
    // 標準對話框寬度。
    val standardWidth = 295.dp

    /** 水平雙按鈕 dialog 的寬度（與 standardWidth 不同）。 */
    val horizontalButtonsWidth = 300.dp
}
