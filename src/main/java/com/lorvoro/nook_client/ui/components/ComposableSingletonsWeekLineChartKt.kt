package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 週折線圖的預覽內容。
 */
internal object ComposableSingletonsWeekLineChartKt {
  /**
   * Preview sample: seven values with the last three at zero, and callout text passed separately
   * from the values.
   */
  internal val weekLineChartPreviewContent: @Composable () -> Unit = {
      // 圖表四周 16dp 留白、固定高度 160dp
      WeekLineChart(
          data = listOf(20f, 35f, 40f, 75f, 0f, 0f, 0f),
          peakCalloutText = "最高完成82%",
          modifier = Modifier
            .padding(16.dp)
            .height(160.dp)
      )
  }
}
