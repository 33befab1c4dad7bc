/*
 * Draws a drawable icon inside a shadowed, clipped circle or rounded rectangle and gives it a tap
 * response. The response runs only when onTap is non-null: pressing sets isPressed, which swaps
 * the background and icon tint, fires a haptic tick and starts a 200ms scale pulse. When the press
 * ends, a coroutine waits 150ms, clears isPressed and calls onTap only if the pointer was actually
 * released. If the press handler is cancelled, the pressed state and scale reset at once. The
 * shared state between the gesture handler and drawing is isPressed and the scale Animatable.
 */
package com.lorvoro.nook_client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 基础点击控件
 * 
 * 提供按下放大效果和震动反馈。
 * 支持圆形（尺寸相同）和圆角矩形（尺寸不同）两种形状模式。
 * 所有尺寸和样式均可自定义。
 * 
 * 颜色配置说明：
 * - 默认背景色：ColorPalette.highlightImageButtonBackground
 * - 按压背景色：ColorPalette.highlightImageButtonPressed - 仅当 needPressBgColor = true 时生效
 * - 默认图标颜色：imageTintColor 或无颜色
 * - 按压图标颜色：highLightImageColor - 仅当 needHighLightIcon = true 时生效
 * 
 * @param imageRes 图标资源ID
 * @param onTap 单击回调
 * @param modifier Modifier用于自定义样式
 * @param width 控件宽度，默认为 60.dp
 * @param height 控件高度，默认为 60.dp
 * @param iconSize 图标大小，默认为控件大小的 60%
 * @param borderRadius 圆角半径（当 circular = false 时生效），默认为 12.dp
 * @param circular 是否为圆形（尺寸相同），默认为 false（使用圆角矩形）
 * @param enableBorder 是否增加边框，默认 false
 * @param backgroundColor 背景颜色（可通过 ColorPalette 获取预设颜色）
 * @param pressedBackgroundColor 按压状态的背景颜色（可通过 ColorPalette 获取预设颜色）
 * @param needPressBgColor 是否需要按压状态背景色，默认 false
 * @param needHighLightIcon 是否需要按压状态变色的图标，默认 true
 * @param highLightImageColor 按压状态的图标颜色
 * @param imageTintColor 图标颜色（null表示不改变）
 * @param useHapticFeedback 是否需要触觉反馈效果，默认 true
 * @param needBlur 是否需要背景模糊效果，默认 false
 */
@Composable
fun HighlightImageButton(
    @DrawableRes imageRes: Int,
    onTap: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    width: Dp = 60.dp,
    height: Dp = 60.dp,
    iconSize: Dp? = null,
    borderRadius: Dp = 12.dp,
    circular: Boolean = false,
    enableBorder: Boolean = false,
    backgroundColor: Color = ColorPalette.highlightImageButtonBackground,
    pressedBackgroundColor: Color = ColorPalette.highlightImageButtonPressed,
    needPressBgColor: Boolean = false,
    needHighLightIcon: Boolean = true,
    highLightImageColor: Color = ColorPalette.highlightImageIconGold,
    imageTintColor: Color? = null,
    useHapticFeedback: Boolean = true,
    needBlur: Boolean = false,
) {
    // 按压状态跟踪
    var isPressed by remember { mutableStateOf(false) }
    
    // 动画状态：用于从 1.0 缩放到 1.1 或回到 1.0
    val scale = remember { Animatable(1f) }
    
    // 获取 view 用于触觉反馈
    val view = androidx.compose.ui.platform.LocalView.current
    // This scope is tied to the composition. Launching the pulse in it lets the animation run
    // while the press handler is suspended in tryAwaitRelease, and lets the delayed reset outlive
    // the gesture callback.
    val coroutineScope = rememberCoroutineScope()
    
    // 形状：根据 circular 参数决定使用 CircleShape 还是 RoundedCornerShape
    val shape = if (circular) {
        CircleShape
    } else {
        RoundedCornerShape(borderRadius)
    }
    
    // 确定实际尺寸：如果 circular 或 width == height，使用正方形；否则使用矩形
    val actualModifier = if (circular || width == height) {
        // A circular button with differing sides uses the smaller one, so 80dp by 60dp becomes a
        // 60dp circle. A square rounded rectangle just uses width.
        val size = if (circular) minOf(width, height) else width
        Modifier.size(size)
    } else {
        // Non-square rounded rectangles keep both sides. The icon size below is derived
        // separately: 80dp by 60dp with no iconSize gives 60 × 0.6 = 36dp.
        Modifier.size(width, height)
    }
    
    // 确定图标大小：如果未指定，使用控件大小的 60%
    val actualIconSize = iconSize ?: minOf(width, height) * 0.6f
    
    // 确定实际使用的背景颜色
    val currentBackgroundColor = if (needPressBgColor && isPressed) {
        // The pressed background only shows when needPressBgColor is true. Because isPressed is
        // cleared 150ms after release, this color lingers briefly after the finger lifts.
        pressedBackgroundColor
    } else {
        backgroundColor
    }

    // 确定实际使用的图标颜色
    val currentTintColor = if (needHighLightIcon && isPressed) {
        highLightImageColor
    } else {
        // While not highlighted, a null imageTintColor results in no color filter on the image.
        imageTintColor
    }
    
    // Modifier order matters. The shadow is drawn before the clip, so it falls outside the shape.
    // graphicsLayer comes after the background, so the scale pulse enlarges only the icon content,
    // which stays clipped to the shape.
    Box(
        modifier = modifier
            .then(actualModifier)
            .then(
                Modifier.shadow(
                    elevation = 6.dp,
                    shape = shape,
                    ambientColor = ColorPalette.black_alpha11,
                    spotColor = ColorPalette.black_alpha11
                )
            )
            .clip(shape)
            .background(currentBackgroundColor)
            // 按压放大效果：使用 graphicsLayer 实现缩放动画
            .graphicsLayer {
                // Reading scale.value inside the layer block lets each animation frame update just
                // the layer instead of recomposing the button.
                scaleX = scale.value
                scaleY = scale.value
                // Center keeps the icon growing evenly around its middle rather than from a
                // corner.
                transformOrigin = androidx.compose.ui.graphics.TransformOrigin.Center
            }
            .pointerInput(imageRes, onTap) {
                // The handler is restarted only when imageRes or onTap change.
                detectTapGestures(
                    onPress = {
                        // 如果没有 onTap，不启动动画
                        if (onTap == null) return@detectTapGestures
                        
                        isPressed = true
                        // 震动反馈
                        if (useHapticFeedback) {
                            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
                        }
                        // 按下时：放大到 1.1 (100ms)，再回到 1.0 (100ms)
                        coroutineScope.launch {
                            // The pulse is 1.0 to 1.1 over 100ms, then back to 1.0 over 100ms. It
                            // runs to completion whether or not the finger is still down.
                            scale.animateTo(
                                targetValue = 1.1f,
                                animationSpec = tween(
                                    durationMillis = 100,
                                    easing = EaseInCubic
                                )
                            )
                            scale.animateTo(
                                targetValue = 1.0f,
                                animationSpec = tween(
                                    durationMillis = 100,
                                    easing = EaseOutCubic
                                )
                            )
                        }
                        try {
                            // tryAwaitRelease returns true when the pointer lifts normally and
                            // false when the gesture is cancelled. That flag decides whether onTap
                            // fires.
                            val released = tryAwaitRelease()
                            // 释放后，延迟恢复状态并执行 onTap
                            coroutineScope.launch {
                                // For example, a 50ms tap keeps the highlight visible for about
                                // 200ms in total: 50ms pressed plus this 150ms.
                                delay(150) // 延迟 150ms 恢复
                                // 恢复图标原始状态
                                isPressed = false
                                // onTap is called after the delay, not at the moment of release. A
                                // cancelled gesture only resets the highlight.
                                if (released) onTap?.invoke()
                            }
                        } catch (e: CancellationException) {
                            // 被取消时，立即恢复
                            isPressed = false
                            // 立即回到 1.0
                            coroutineScope.launch {
                                // snapTo jumps without animating and interrupts any pulse still
                                // running on this Animatable. It is launched because the handler
                                // is being cancelled.
                                scale.snapTo(1.0f)
                            }
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // 图标
        Image(
            painter = painterResource(id = imageRes),
            contentDescription = null,
            modifier = Modifier.size(actualIconSize),
            colorFilter = currentTintColor?.let { ColorFilter.tint(it) }
        )
    }
}
