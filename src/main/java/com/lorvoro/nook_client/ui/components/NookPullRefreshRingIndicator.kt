/*
 * Draws a pull-to-refresh ring from three stacked arcs in three phases. While pulling, the pull
 * distance fills the ring and a short theme-colored tail rides the fill's head. While refreshing,
 * a fixed short arc spins. While settling after a refresh, the ring is full and the tail is parked
 * at its end.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlin.math.pow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NookPullRefreshRingIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    settlingAfterRefresh: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val strokeWidth = 2.25.dp
    val indicatorSize = 22.dp
    val containerSize = 32.dp
    // Settling counts only once refreshing has ended, so the two phases never overlap.
    val settling = settlingAfterRefresh && !isRefreshing
    // distanceFraction can exceed 1 when overpulled; only negatives are cut here, and the easing
    // below clamps the rest.
    val distance = state.distanceFraction
        .coerceAtLeast(0f)
    // With no pull and no active phase, nothing is composed at all.
    if (distance <= 0f && !isRefreshing && !settling) return

    // 下拉初期：カクつきを抑えたくなめらかな easeOut 相当のイージング。
    // 手放して settling 中: 同じストロークのまま終端まで伸ばす。
    val reveal = 1f - (1f - distance.coerceIn(0f, 1f)).pow(2)
    // A half pull gives reveal 1 − 0.5² = 0.75; refreshing hides the grey fill, and settling shows
    // it whole.
    val easedProgress = when {
        isRefreshing -> 0f
        settling -> 1f
        else -> reveal
    }
    // 手放し直後は残り詰め。更新中は短い固定アーク（太さは回るまで共通）
    val settleTrailFraction = 0.14f
    val settlingHeadGap = 0.86f
    val refreshingTrailFraction = 0.14f
    // While pulling, the tail starts 0.14 behind the fill's head (0.75 − 0.14 = 0.61); near zero
    // pull it clamps at 0.
    val revealTrailingEdge = if (isRefreshing) {
        0f
    } else if (settling) {
        settlingHeadGap.coerceAtLeast(0f)
    } else {
        (easedProgress - settleTrailFraction).coerceAtLeast(0f)
    }
    // This is the tail's end; settling puts it at 1, so the tail covers the last 0.14 of the turn
    // and ends at the top.
    val revealTrailingVisualFraction = if (isRefreshing) {
        refreshingTrailFraction
    } else if (settling) {
        1f
    } else {
        easedProgress
    }
    // 初期透明度は 0.4。
    val alpha = when {
        isRefreshing -> 1f
        settling -> 1f
        else -> 0.4f + 0.6f * easedProgress
    }
    // 引き出しアークの始点（上端から）。
    val revealLeadingEdge = 0f
    val infinite = rememberInfiniteTransition(label = "refreshRing")
    val infiniteRotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "refreshRingSpin",
    )

    // Only refreshing spins; in the other phases the arcs stay anchored at the top.
    val rotationAngle = if (isRefreshing) infiniteRotation else 0f

    Box(
        modifier = modifier
            .size(containerSize)
            .alpha(alpha)
            .graphicsLayer { rotationZ = rotationAngle },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(indicatorSize)) {
            val strokePx = strokeWidth.toPx()
            // Shrinking the diameter by one stroke keeps the stroke inside the canvas: 22dp −
            // 2.25dp leaves a 19.75dp ring with 1.125dp margins.
            val innerDiameter = size.minDimension - strokePx
            val ringTopLeft = Offset(
                x = (size.width - innerDiameter) / 2f,
                y = (size.height - innerDiameter) / 2f,
            )
            val ringSize = Size(innerDiameter, innerDiameter)
            // Angle 0 lies at three o'clock, so −90° starts each arc at the top, and positive
            // sweeps run clockwise.
            val startAt = -90f

            // Full background track; it takes the darker fill color while refreshing.
            drawArc(
                color = if (isRefreshing) Color(0xFFBFC8D6) else Color(0xFFD9DEE6),
                startAngle = startAt,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = ringTopLeft,
                size = ringSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            // Grey fill from the top across easedProgress of the turn: 270° at 0.75, none while
            // refreshing.
            drawArc(
                color = Color(0xFFBFC8D6),
                startAngle = revealLeadingEdge * 360f + startAt,
                sweepAngle = (easedProgress - revealLeadingEdge).coerceAtLeast(0f) * 360f,
                useCenter = false,
                topLeft = ringTopLeft,
                size = ringSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            // Theme-colored tail: a half pull starts it at 129.6° with a 50.4° sweep; while
            // refreshing it sweeps 50.4° from the top.
            drawArc(
                color = ColorPalette.theme,
                startAngle = revealTrailingEdge * 360f + startAt,
                sweepAngle = (revealTrailingVisualFraction - revealTrailingEdge)
                    .coerceAtLeast(0f) * 360f,
                useCenter = false,
                topLeft = ringTopLeft,
                size = ringSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
        }
    }
}
