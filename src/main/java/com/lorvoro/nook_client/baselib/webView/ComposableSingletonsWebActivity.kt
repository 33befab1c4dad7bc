package com.lorvoro.nook_client.baselib.webView

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * WebViewAppBar 的静态 lambda 实现
 *
 * 优化说明：
 * - 提取静态 lambda 函数，避免每次重组创建新对象
 * - 使用 internal 修饰符，防止被其他模块访问
 */
object ComposableSingletonsWebActivity {
    /**
     * 返回按钮的文本内容
     * 显示为 "←"（左箭头）
     */
    internal val backArrowText: @Composable RowScope.() -> Unit =
        { Text(text = "←", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
}
