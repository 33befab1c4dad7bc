/*
 * Draws an empty-state block: a title between two short gradient lines, plus an optional subtitle.
 * The block is centred in the available space and then lifted by a computed amount. MineEmptyState
 * reads the container height through BoxWithConstraints and passes it, with the caller's top
 * inset, to computeMineEmptyStateVerticalShift. It then offsets the centred column by the result,
 * while EmptyStateDivider draws the two fixed lines. No state is kept between compositions.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 无数据空状态：两侧渐变分割线 + 深色标题 + 可选的灰色引导语，整体按设计稿比例纵向偏移。
 *
 * @param topOccupiedHeight 顶部 TopBar 等不可覆盖区域高度（shift 计算用）；不再加 padding。
 */
@Composable
fun MineEmptyState(
    title: String,
    subtitle: String? = null,
    topOccupiedHeight: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints exposes maxHeight, the container's height bound, which the shift
    // calculation needs before the column is placed.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
    ) {
        val shift = computeMineEmptyStateVerticalShift(
            maxContentHeight = maxHeight,
            topOccupiedHeight = topOccupiedHeight,
        )
        // offset moves the column without changing its measured size, so a positive shift raises
        // it above the true centre and a negative one lowers it.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -shift),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The two gradients mirror each other: the left line fades from background into
                // neutralA3 and the right one fades back out, so both are darkest next to the
                // title.
                EmptyStateDivider(
                    brush = Brush.horizontalGradient(
                        listOf(ColorPalette.background, ColorPalette.neutralA3)
                    )
                )
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = title,
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(16.dp))
                EmptyStateDivider(
                    brush = Brush.horizontalGradient(
                        listOf(ColorPalette.neutralA3, ColorPalette.background)
                    )
                )
            }
            // A null, empty or whitespace-only subtitle skips both the text and its 29 dp gap, so
            // only the title row is centred.
            if (!subtitle.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(29.dp))
                Text(
                    text = subtitle,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}

/**
 * Each line is a fixed 50 × 1 dp box filled with the given brush, and its width does not follow
 * the title's width.
 */
@Composable
private fun EmptyStateDivider(brush: Brush) {
    Box(
        modifier = Modifier
            .width(50.dp)
            .height(1.dp)
            .background(brush = brush)
    )
}

/**
 * 基于设计稿中内容中心比例做 shift。
 *
 * 公式：`shift = containerCenter - visualCenter`
 *   - visualCenter  = (containerHeight + topOccupiedHeight) × [MINE_EMPTY_STATE_DESIGN_CENTER_RATIO] - topOccupiedHeight
 *     即按整屏高度计算的内容中心，换算到容器坐标系；
 *   - containerCenter = containerHeight / 2
 *
 * [topOccupiedHeight] 应传顶部不可覆盖区域的实际高度。
 */
fun computeMineEmptyStateVerticalShift(
    maxContentHeight: Dp,
    topOccupiedHeight: Dp,
): Dp {
    // Worked example: a 800 dp container with a 56 dp top inset gives 856 × ratio − 56 ≈ 284.6 dp,
    // measured from the container's top.
    val visualCenter = (maxContentHeight + topOccupiedHeight) * MINE_EMPTY_STATE_DESIGN_CENTER_RATIO - topOccupiedHeight
    val containerCenter = maxContentHeight / 2
    // Continuing the example, 400 − 284.6 ≈ 115.4 dp upward. With no top inset, the shift is 800 ×
    // (0.5 − ratio) ≈ 81.7 dp.
    return containerCenter - visualCenter
}

/**
 * 设计稿中内容中心占 Body 总高的比例。
 */
const val MINE_EMPTY_STATE_DESIGN_CENTER_RATIO = 0.39787945f
