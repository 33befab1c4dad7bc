/*
 * Draws a round quick-create button whose whole look follows one `expanded` flag. Two float
 * animations that share one 220 ms tween turn the flag into a rim progress from 0 to 1 and an icon
 * angle from 0 to 45 degrees. The rim progress scales every alpha, the shadow and the border width
 * of the expanded look. When the progress is near zero, the button falls back to a plain filled
 * disc. Taps go straight to the caller's `onClick` with no press indication, and the accessibility
 * text follows the target state rather than the animated value.
 */
package com.lorvoro.nook_client.page.home.task

import android.graphics.Paint
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R

/**
 * Used both as the solid background when collapsed and as the paint color of the shadow-casting
 * circle when expanded, so the base color is the same in both states.
 */
private val FabFillColor = Color(0xFF232323)
/**
 * Both animations share this spec, so the rim and the icon rotation start and finish together.
 */
private val FabAnimSpec: TweenSpec<Float> = tween(durationMillis = 220, easing = LinearOutSlowInEasing)
/**
 * Kept in dp and converted to pixels inside the draw block, so the shadow scales with the current
 * screen density.
 */
private val FabShadowBlur = 20.dp
private val FabShadowOffsetY = 4.dp

/**
 * 任务快捷创建 FAB：展开时渐显阴影与玻璃质感外圈，加号图标旋转 45°。
 *
 * @param expanded 是否处于展开状态；决定外圈进度、图标旋转与无障碍描述。
 */
@Composable
fun TaskQuickCreateFab(
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Moves toward 1 when expanded and toward 0 otherwise. Each frame's value multiplies the
    // alphas below; for example, at 0.5 the shadow alpha is 0.5 × 0.12 = 0.06.
    val rimProgress by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = FabAnimSpec,
        label = "taskFabRimProgress"
    )
    // A plus sign turned 45 degrees reads as a close cross.
    val iconRotation by animateFloatAsState(
        targetValue = if (expanded) 45f else 0f,
        animationSpec = FabAnimSpec,
        label = "taskFabIconRotation"
    )
    // Both strings are resolved during composition, so the semantics lambda only picks one of
    // them.
    val cdExpand = stringResource(R.string.task_quick_create_fab_cd_expand)
    val cdCollapse = stringResource(R.string.task_quick_create_fab_cd_collapse)
    // 外圈进度接近 0 时不绘制阴影与外圈，改用实心填充
    val showRim = rimProgress > 0.001f
    // Clamping keeps the alpha factors and the border width derived from this value within the 0
    // to 1 range of the progress.
    val rim = rimProgress.coerceIn(0f, 1f)
    // Remembered so the same source survives recomposition. It is passed with a null indication,
    // so presses show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                // Describes what a tap will do: while expanded, the tap collapses the button.
                contentDescription = if (expanded) cdCollapse else cdExpand
            }
            .size(TaskQuickCreateFabDefaults.Size)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (showRim) {
                        // Uses the platform canvas because `Paint.setShadowLayer` gives a blurred
                        // drop shadow. It is drawn behind the inner content, whose background is
                        // transparent in this state.
                        Modifier.drawBehind {
                            val cx = size.width / 2f
                            val cy = size.height / 2f
                            val radius = size.minDimension / 2f
                            // The shadow alpha fades in with the rim and reaches 0.12 at full
                            // expansion.
                            val shadowColor = Color.Black.copy(alpha = rim * 0.12f).toArgb()
                            // This filled circle is the visible body of the button while the rim
                            // shows. The inner box is transparent then, so the circle and its
                            // shadow show through.
                            drawContext.canvas.nativeCanvas.drawCircle(
                                cx,
                                cy,
                                radius,
                                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                    color = FabFillColor.toArgb()
                                    // The shadow blurs by 20 dp and is shifted 4 dp down with no
                                    // horizontal offset.
                                    setShadowLayer(
                                        FabShadowBlur.toPx(),
                                        0f,
                                        FabShadowOffsetY.toPx(),
                                        shadowColor
                                    )
                                }
                            )
                        }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Clipping to a circle keeps the ring gradients and the border inside the round
            // outline.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(color = if (showRim) Color.Transparent else FabFillColor),
                contentAlignment = Alignment.Center
            ) {
                // The layers draw in order: the gradient ring, then the border, then the icon on
                // top.
                if (showRim) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // 外圈为 2dp 宽的圆环（奇偶填充）
                        val strokeWidth = 2.dp.toPx()
                        // Even-odd filling of the full oval plus an oval inset by 2 dp on every
                        // side leaves only the 2 dp band between them.
                        val ring = Path().apply {
                            addOval(Rect(0f, 0f, size.width, size.height))
                            addOval(
                                Rect(
                                    strokeWidth,
                                    strokeWidth,
                                    size.width - strokeWidth,
                                    size.height - strokeWidth
                                )
                            )
                            fillType = PathFillType.EvenOdd
                        }
                        val w = size.width
                        val h = size.height
                        val minDim = size.minDimension
                        // A linear highlight runs from near the top-left corner to just past the
                        // center and fades to transparent. It uses the Overlay blend mode.
                        drawPath(
                            path = ring,
                            brush = Brush.linearGradient(
                                0f to Color.White.copy(alpha = rim * 0.34f),
                                0.28f to Color.White.copy(alpha = rim * 0.14f),
                                0.55f to Color.White.copy(alpha = rim * 0.06f),
                                1f to Color.Transparent,
                                start = Offset(w * 0.1f, h * 0.1f),
                                end = Offset(0.62f * w, 0.58f * h)
                            ),
                            blendMode = BlendMode.Overlay
                        )
                        // A radial spot near the top-left corner, with a radius of 48% of the
                        // smaller side. The Screen blend mode only brightens what is beneath it.
                        drawPath(
                            path = ring,
                            brush = Brush.radialGradient(
                                0f to Color.White.copy(alpha = rim * 0.3f),
                                0.38f to Color.White.copy(alpha = rim * 0.1f),
                                1f to Color.Transparent,
                                center = Offset(w * 0.11f, h * 0.11f),
                                radius = minDim * 0.48f
                            ),
                            blendMode = BlendMode.Screen
                        )
                        // A smaller, offset spot with a radius of 32% of the smaller side. The
                        // Plus blend mode adds its channels onto what is beneath it.
                        drawPath(
                            path = ring,
                            brush = Brush.radialGradient(
                                0f to Color.White.copy(alpha = rim * 0.22f),
                                0.5f to Color.White.copy(alpha = rim * 0.04f),
                                1f to Color.Transparent,
                                center = Offset(w * 0.22f, h * 0.18f),
                                radius = minDim * 0.32f
                            ),
                            blendMode = BlendMode.Plus
                        )
                    }
                }
                if (showRim) {
                    // The border width scales with the rim, for example 1.25 dp at full expansion
                    // and 0.5 dp at a rim of 0.4. Its alpha reaches 0.42 at full expansion.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .border(
                                width = (rim * 1.25f).dp,
                                color = Color.White.copy(alpha = rim * 0.42f),
                                shape = CircleShape
                            )
                    )
                }
                // The icon is decorative, with no description, because the outer box carries the
                // semantics. It turns by the animated angle each frame.
                Icon(
                    painter = painterResource(R.drawable.icon_add),
                    contentDescription = null,
                    modifier = Modifier
                        .size(TaskQuickCreateFabDefaults.IconSize)
                        .rotate(iconRotation),
                    tint = Color.White
                )
            }
        }
    }
}
