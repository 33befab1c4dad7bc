/*
 * Shows a full-screen dialog during voice input that displays the recognised text over a
 * background image, with controls that change with the overlay mode. Incoming partialText is
 * copied into a local editable string until the mode becomes Editing; after that the user's edits
 * are kept, and the trimmed result is passed to onConfirm. onCancel reports the cancel tap and
 * onDismiss reports a back press. The mode also cross-fades the recording elements against the
 * editing controls and switches whether the dialog window accepts touches at all. The keyboard
 * height, read from window insets, slides the content up, and a gradient mask fades the top of
 * long text.
 */
package com.lorvoro.nook_client.chatbot.voice

import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.lorvoro.nook_client.R

/**
 * Draws everything from the caller's state; all positions and sizes are multiplied by scale. Text
 * is held in editableText, which both the read-only Text and the BasicTextField display, so
 * switching modes keeps the same string and the same scroll position.
 */
@Composable
fun VoiceInputOverlay(
    mode: VoiceOverlayMode,
    partialText: String,
    audioLevel: Float,
    scale: Float = 1f,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded only on first composition; later updates arrive through the effect below, so the
    // initial value matters only for the first frame.
    var editableText by remember { mutableStateOf(partialText) }

    // 当 partialText 变化且不在编辑模式时更新文本
    LaunchedEffect(partialText, mode) {
        // In Editing the copy is skipped, so a late partial result cannot overwrite what the user
        // typed; leaving Editing resyncs to the latest partialText.
        if (mode != VoiceOverlayMode.Editing) {
            editableText = partialText
        }
    }

    val isEditing = mode == VoiceOverlayMode.Editing
    val isCancelling = mode == VoiceOverlayMode.Cancelling
    val isRecognizing = mode == VoiceOverlayMode.Recognizing

    // 动画逻辑
    val editAlpha by animateFloatAsState(if (isEditing) 1f else 0f, animationSpec = tween(250), label = "editAlpha")
    // Runs opposite to editAlpha over the same 250 ms, so recording elements fade out exactly as
    // editing controls fade in.
    val recordAlpha by animateFloatAsState(if (isEditing) 0f else 1f, animationSpec = tween(250), label = "recordAlpha")

    // 键盘与焦点
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    // 滚动状态
    val scrollState = rememberScrollState()

    // IME Insets (键盘高度)
    val density = LocalDensity.current
    // Read in the caller's composition before the Dialog opens; a hidden keyboard gives 0, and a
    // shown one includes the navigation bar area.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val navBottomPx = WindowInsets.navigationBars.getBottom(density)

    // 目标偏移逻辑
    val dialogHeightPx = with(density) { (67 * scale).dp.roundToPx() }
    // The keyboard counts as shown only when its inset exceeds the navigation bar's. Example at
    // density 3, scale 1: dialogHeightPx = 201; a 900 px keyboard gives -(900 - 201) = -699 px,
    // while a 150 px inset gives max(-51, 0) = 0. The negation comes after coerceAtLeast, so the
    // offset is never positive.
    val targetOffset = if (imeBottomPx > navBottomPx) {
        // 键盘弹出：向上移动 (offset 为负数)
        -(imeBottomPx - dialogHeightPx).coerceAtLeast(0)
    } else {
        0
    }

    // Back press calls onDismiss, but outside taps do not dismiss. Because decorFitsSystemWindows
    // is false, content draws behind the system bars, which is why insets are padded by hand
    // further down.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        // 动态控制窗口 Flag
        SideEffect {
            // The safe calls make every window change a no-op if the view's parent is not a
            // DialogWindowProvider.
            val dialogWindow = (view.parent as? DialogWindowProvider)?.window
            dialogWindow?.setDimAmount(0f)
            dialogWindow?.setBackgroundDrawableResource(android.R.color.transparent)
            dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // SideEffect runs after each successful recomposition, so the flag follows the mode on
            // every change. While the flag is set, touches go to the window behind the dialog;
            // only Editing makes the overlay itself interactive.
            if (mode != VoiceOverlayMode.Editing) {
                // 录音模式：窗口不接收触摸
                dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                // 编辑模式：窗口可接收触摸
                dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        // Animates the keyboard shift over 250 ms, so the content slides instead of jumping when
        // the keyboard opens or closes.
        val animatedOffset by animateIntAsState(targetValue = targetOffset, animationSpec = tween(250, easing = FastOutSlowInEasing), label = "keyboardOffset")

        // Drawn unshifted under the moving layer, so the strip uncovered when the background is
        // offset upwards shows white.
        Box(modifier = Modifier.fillMaxSize().background(Color.White))

        // 1. 背景应用偏移
        Box(modifier = Modifier.fillMaxSize().offset { IntOffset(0, animatedOffset) }) {
            // Uses Crop to fill the screen; the image changes to the cancel background while the
            // mode is Cancelling.
            Image(
                painter = painterResource(if (isCancelling) R.drawable.chatbot_voice_cancel_bg else R.drawable.chatbot_voice_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            val focusManager = LocalFocusManager.current
            val interactionSource = remember { MutableInteractionSource() }
            // Taps on empty space hide the keyboard and drop focus, which leaves the text field;
            // indication = null suppresses any ripple. The insets padding keeps child content
            // clear of the status and navigation bars.
            Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars).clickable(interactionSource = interactionSource, indication = null) {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
            ) {
                // 文本显示框 (Text / TextField)
                val navBottomDp = with(density) { navBottomPx.toDp() }

                // Recording/Cancelling 需要用固定 bottom 268dp (Align bottom)
                // Edit 需要用固定 bottom 279dp
                val paddingBottomDp = if (isEditing) (279 * scale).dp - navBottomDp else (268 * scale).dp - navBottomDp

                // The height cap is nine lines of the 30 sp line height, for example 270 dp at
                // font scale 1. Offscreen compositing makes the DstIn mask below erase only this
                // box's own text, not the background image beneath it.
                Box(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = paddingBottomDp).padding(horizontal = (43 * scale).dp).heightIn(max = with(density) { (30 * scale).sp.toDp() } * 9).graphicsLayer{ compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
                        drawContent()

                        // Example at density 3, scale 1: whiteLen = 465 px and transLen = 432 px.
                        // With innerHeight 810, whiteStart = 378 and transStart = max(378 - 465,
                        // 0) = 0, so the text fades in from the top and the bottom 53% stays fully
                        // visible.
                        val innerHeight = size.height
                        // 渐变区域高度
                        val whiteLen = 155f * scale * density.density
                        // 底部完全显示区域高度
                        val transLen = 144f * scale * density.density

                        // 完全显示区域起始位置
                        val whiteStart = (innerHeight - transLen).coerceAtLeast(0f)
                        // 渐变起始位置
                        val transStart = (whiteStart - whiteLen).coerceAtLeast(0f)

                        // A zero height yields ratios 0 and 1, so the guard below skips drawing
                        // the mask.
                        val transRatio = if (innerHeight > 0f) (transStart / innerHeight).coerceIn(0f, 1f) else 0f
                        val whiteRatio = if (innerHeight > 0f) (whiteStart / innerHeight).coerceIn(0f, 1f) else 1f

                        // Content shorter than transLen gives whiteStart = 0 and so whiteRatio =
                        // 0; the condition is then false, no mask is drawn, and short text shows
                        // unfaded.
                        if (transRatio < whiteRatio && whiteRatio < 1f) {
                            // DstIn keeps the already drawn text only where this gradient is
                            // opaque, so the transparent band hides the top lines and the white
                            // band leaves the bottom lines untouched.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    transRatio to Color.Transparent,
                                    whiteRatio to Color.White,
                                    1f to Color.White
                                ),
                                blendMode = BlendMode.DstIn
                            )
                        }
                    }
                ) {
                    // 文本变化时滚动到底部
                    LaunchedEffect(editableText) {
                        // Runs on every text change, so the newest words stay in the fully visible
                        // bottom band while older lines scroll up into the fade.
                        scrollState.animateScrollTo(scrollState.maxValue)
                    }

                    // Text under 20 characters with no newline is centred; anything longer or
                    // multi-line is start-aligned.
                    val textAlignment = if (editableText.length < 20 && !editableText.contains('\n')) TextAlign.Center else TextAlign.Start
                    // The 30 sp line height is the same unit the nine-line height cap above is
                    // based on.
                    val style = TextStyle(color = Color.White, fontSize = (20 * scale).sp, fontWeight = FontWeight.Medium, lineHeight = (30 * scale).sp, lineBreak = LineBreak.Simple)

                    if (isEditing) {
                        // Typing writes straight into editableText, which the confirm button trims
                        // and sends.
                        BasicTextField(
                            value = editableText,
                            onValueChange = { editableText = it },
                            modifier = Modifier.fillMaxWidth().verticalScroll(scrollState).focusRequester(focusRequester),
                            textStyle = style.copy(textAlign = textAlignment),
                            cursorBrush = SolidColor(Color.White)
                        )
                    } else {
                        Text(
                            text = editableText,
                            modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
                            color = Color.White,
                            textAlign = textAlignment,
                            style = style
                        )
                    }
                }
            }

            // 麦克风图标
            Icon(painterResource(R.drawable.chatbot_voice_mic), null, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = (67 * scale).dp).size((24 * scale).dp).graphicsLayer { alpha = recordAlpha }, tint = Color.Unspecified)

            // 提示文字
            if (!isRecognizing) {
                // The hint string switches while the mode is Cancelling and fades out with
                // recordAlpha when editing begins.
                Text(
                    text = if (isCancelling) "\u677e\u5f00\u53d6\u6d88" else "\u677e\u5f00\u8f6c\u6587\u5b57\uff0c\u4e0a\u6ed1\u53d6\u6d88",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = (144 * scale).dp).height((24 * scale).dp).graphicsLayer { alpha = recordAlpha },
                    color = Color.White, fontSize = (13 * scale).sp, fontWeight = FontWeight.Normal
                )
            } else {
                // Replaces the hint while the mode is Recognizing, and sits lower than the hint
                // does.
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = (33 * scale).dp).height((24 * scale).dp).graphicsLayer { alpha = recordAlpha },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((16 * scale).dp),
                        color = Color.White,
                        strokeWidth = (2 * scale).dp
                    )
                    Spacer(Modifier.width((8 * scale).dp))
                    Text("\u8bed\u97f3\u8bc6\u522b\u4e2d", color = Color.White, fontSize = (13 * scale).sp, fontWeight = FontWeight.Normal)
                }
            }

            // 波形 (alpha 控制显隐)
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = (176 * scale).dp).graphicsLayer { alpha = recordAlpha }) {
                // Fades with the other recording elements and is given audioLevel and scale
                // unchanged.
                VoiceWaveform(audioLevel, scale, 1f)
            }


            // 底部
            if (editAlpha > 0f) {
                // 右侧 发送按钮
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = (35 * scale).dp, bottom = (91 * scale).dp)
                        .size((84 * scale).dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .graphicsLayer { alpha = editAlpha }
                        .clickable(enabled = isEditing) {
                            // The keyboard is hidden before the callback, so it does not stay open
                            // if the overlay closes in response.
                            keyboardController?.hide()
                            // Trimming removes outer whitespace only, for example "  hi \n"
                            // becomes "hi"; input that is all whitespace is passed on as an empty
                            // string.
                            onConfirm(editableText.trim())
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(R.drawable.chatbot_voice_confirm), "Confirm", modifier = Modifier.size((32 * scale).dp), tint = Color.Unspecified)
                }

                // 左侧 取消按钮
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = (35 * scale).dp, bottom = (91 * scale).dp)
                        .graphicsLayer { alpha = editAlpha },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The clickable, like the confirm button's, is enabled only while editing, so
                    // it ignores taps during the fade-out even though it is still drawn.
                    Box(
                        modifier = Modifier
                            .size((52 * scale).dp)
                            .clip(CircleShape)
                            .background(Color(0xFFF6F6F6).copy(alpha = 0.1f))
                            .border (
                                width = (1 * scale).dp,
                                brush = Brush.sweepGradient(
                                    0.000f to Color.Transparent,
                                    0.125f to Color.White,
                                    0.375f to Color.Transparent,
                                    0.625f to Color.White,
                                    0.875f to Color.Transparent,
                                    1.000f to Color.Transparent
                                ),
                                shape = CircleShape
                            )
                            .clickable(enabled = isEditing) {
                                // The keyboard is hidden first, then onCancel is called with no
                                // text, so any edits are not passed out.
                                keyboardController?.hide()
                                onCancel()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(painterResource(R.drawable.chatbot_voice_close), "Cancel", modifier = Modifier.size((20 * scale).dp), tint = Color.Unspecified)
                    }
                    Spacer(Modifier.height((4 * scale).dp))
                    Text("\u53d6\u6d88", modifier = Modifier.height((20 * scale).dp), color = Color.White, fontSize = (14 * scale).sp, fontWeight = FontWeight.Normal)
                }

                // This hint is part of the editing controls and fades with editAlpha; it sits
                // above the text box only while the mode is Editing.
                Text(
                    text = "\u8f7b\u89e6\u6587\u5b57\u533a\u57df\u53ef\u7f16\u8f91",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = (199 * scale).dp)
                        .graphicsLayer { alpha = editAlpha },
                    color = Color(0xCCFFFFFF),
                    fontSize = (13 * scale).sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
