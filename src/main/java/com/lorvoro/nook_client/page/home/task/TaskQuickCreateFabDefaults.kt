package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 悬浮「快速创建」FAB 的尺寸与边距。
 * [MenuStackBottomInset] 为展开菜单的底边距；与 FAB 顶缘的间隔为 [MenuAboveFabGap]。
 */
internal object TaskQuickCreateFabDefaults {
    /**
     * Size feeds MenuStackBottomInset, which is 60 + 4 + 12 = 76dp, so changing it moves the menu.
     */
    val Size: Dp = 60.dp
    val IconSize: Dp = 24.dp
    val EndInset: Dp = 22.dp
    val BottomInset: Dp = 4.dp

    /** 展开操作列与 FAB 在垂直方向上的间隙。 */
    val MenuAboveFabGap: Dp = 12.dp

    /** 展开菜单底边距：FAB 尺寸 + FAB 底边距 + 间距 */
    val MenuStackBottomInset: Dp = Size + BottomInset + MenuAboveFabGap
}
