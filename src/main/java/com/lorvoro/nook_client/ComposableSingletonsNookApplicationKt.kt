/*
 * Supplies the debug panel overlay as a composable lambda. It passes visibility and the dismiss
 * callback unchanged, so the caller owns the shown state.
 */
package com.lorvoro.nook_client

import androidx.compose.runtime.Composable
import com.lorvoro.nook_client.debug.DebugPanelOverlay

/**
 * Composable lambdas for the application.
 * 全局调试面板覆盖层实现
 */
internal object ComposableSingletonsNookApplicationKt {
    val `lambda-1`: @Composable (visible: Boolean, onDismiss: () -> Unit) -> Unit = { visible, onDismiss ->
        // 🐛 DEBUG: 开发者调试面板
        DebugPanelOverlay(
            visible = visible,
            onDismiss = onDismiss,
        )
    }
}
