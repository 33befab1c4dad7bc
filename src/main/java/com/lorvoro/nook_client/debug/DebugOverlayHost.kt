package com.lorvoro.nook_client.debug

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Debug 悬浮容器 — 在主界面上方叠加调试面板
 *
 * @param visible    是否显示调试面板
 * @param onDismiss  关闭回调
 * @param content    主页面内容
 */
@Composable
fun DebugOverlayHost(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()
        // Emitted after content, so the Box draws the panel above the page; visible is passed
        // through unchanged.
        DebugPanelOverlay(visible = visible, onDismiss = onDismiss)
    }
}
