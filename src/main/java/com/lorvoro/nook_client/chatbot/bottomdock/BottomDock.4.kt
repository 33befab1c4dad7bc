package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Multiplier for every dp and most sp sizes below. The default 1f keeps the design sizes when no
 * provider is set. Being static, a new value recomposes the whole subtree under the provider.
 */
internal val LocalLayoutScale = staticCompositionLocalOf { 1f }

@Composable
private fun ComposerUnified(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "你想了解什么？",
    focusRequester: FocusRequester? = null,
    attachments: List<ChatAttachment> = emptyList(),
    onRemovePhoto: (String) -> Unit = {},
    onRemoveFile: (String) -> Unit = {},
    onClick: (() -> Unit)? = null,
    disabled: Boolean = false,
    fileMaxTextWidthFraction: Float? = null,
) {
    val layoutScale = LocalLayoutScale.current
    var isFocused by remember { mutableStateOf(false) }
    var isPressed by remember { mutableStateOf(false) }
    val isActive = isFocused || isPressed

    Box(
        modifier = modifier
            .semantics(mergeDescendants = true) {}
            .background(
                if (disabled) {
                    ColorPalette.neutralF0.copy(alpha = 0.60f)
                } else {
                    ColorPalette.neutralFFF.copy(alpha = 0.70f)
                },
                RoundedCornerShape(18f * layoutScale),
            )
            .border(
                width = ((if (isActive) 2f else 1f) * layoutScale).dp,
                color = if (isActive) ColorPalette.primary77fd30e2 else ColorPalette.neutralE0,
                shape = RoundedCornerShape(18f * layoutScale)
            )
            .padding((8f * layoutScale).dp)
            .pointerInput(onClick, disabled) {
                // With no handler or while disabled, the block returns and the surface takes no
                // pointer input. The keys onClick and disabled restart it when either changes.
                if (onClick == null || disabled) {
                    return@pointerInput
                }
                // Fires onClick when a press is released without being consumed by a child.
                awaitPointerEventScope {
                    // Runs on the Main pass, which reaches children before this parent, so a tap
                    // handled by a child (text field, send button, remove chips) arrives already
                    // consumed and must not also count as a click on the whole composer.
                    while (true) {
                        val event = awaitPointerEvent()
                        val changes = event.changes
                        // A consumed change cancels any pending press, so a later release does not
                        // fire onClick.
                        if (changes.any { it.isConsumed }) {
                            isPressed = false
                            continue
                        }
                        // Only a fresh down (pressed now, not pressed before) arms the click. A
                        // pointer already down when the handler restarts is ignored.
                        if (changes.any { it.pressed && it.previousPressed.not() }) {
                            isPressed = true
                            continue
                        }
                        // onClick fires only once every pointer is up and a press was armed. The
                        // flag is cleared either way, so one press gives at most one click.
                        if (changes.none { it.pressed }) {
                            if (isPressed) {
                                onClick()
                            }
                            isPressed = false
                        }
                    }
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy((6f * layoutScale).dp)
        ) {
            val hasAttachments = attachments.isNotEmpty()
            // The attachment strip is left out entirely when the list is empty, so the spacedBy
            // gap only appears with attachments.
            if (hasAttachments) {
                ComposerAttachments(
                    attachments = attachments,
                    onRemovePhoto = onRemovePhoto,
                    onRemoveFile = onRemoveFile,
                    fileMaxTextWidthFraction = fileMaxTextWidthFraction,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy((10f * layoutScale).dp)
            ) {
                Box(
                    modifier = Modifier
                        .width((24f * layoutScale).dp)
                        .height((24f * layoutScale).dp)
                        .semantics(mergeDescendants = true) {
                            role = Role.Button
                            contentDescription = "语音输入"
                        }
                        .background(ColorPalette.neutralFFF_alpha60, RoundedCornerShape(999f))
                        .clickable(enabled = false, onClick = {}),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "🎤",
                        color = ColorPalette.neutral9b5_alpha80,
                        style = TextStyle(fontSize = 12f.sp)
                    )
                }

                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            role = Role.TextField
                            // While disabled the field is announced with the busy text instead of
                            // the placeholder.
                            contentDescription = if (disabled) "推送正在进行" else placeholder
                        }
                        .then(
                            if (focusRequester == null) {
                                Modifier
                            } else {
                                // isFocused is only updated when a focusRequester is passed.
                                // Without one, only a press can switch the border to the active
                                // colour and width.
                                Modifier
                                    .focusRequester(focusRequester)
                                    .onFocusChanged { state -> isFocused = state.isFocused }
                            }
                        ),
                    enabled = !disabled,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (value.isNotBlank()) onSend() }),
                    textStyle = TextStyle(
                        color = ColorPalette.textPlaceholder,
                        fontSize = (15f * layoutScale).sp,
                        fontWeight = FontWeight.SemiBold
                    ),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // Tests isEmpty, not isBlank: whitespace-only input hides the
                            // placeholder even though it cannot be sent.
                            if (value.isEmpty()) {
                                Text(
                                    text = placeholder,
                                    color = ColorPalette.textPrimary_alpha80,
                                    fontSize = (15f * layoutScale).sp,
                                    lineHeight = (15f * layoutScale).sp,
                                    maxLines = 1
                                )
                            }
                            innerTextField()
                        }
                    }
                )

                Button(
                    onClick = { if (!disabled && value.isNotBlank()) onSend() },
                    enabled = !disabled && value.isNotBlank(),
                    modifier = Modifier
                        .wrapContentWidth()
                        .height((48f * layoutScale).dp)
                        .background(ColorPalette.primaryFF7_alpha77_DEFAULT, RoundedCornerShape(999f)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ColorPalette.primaryFF7_alpha77_DEFAULT,
                        contentColor = ColorPalette.neutralFFF
                    ),
                    shape = RoundedCornerShape(999f),
                    contentPadding = PaddingValues(horizontal = (16f * layoutScale).dp, vertical = 0.dp)
                ) {
                    Text(
                        text = if (disabled) "…" else "发送",
                        color = ColorPalette.neutralFFF,
                        style = TextStyle(fontSize = (15f * layoutScale).sp, fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
    }
}

@Composable
private fun ComposerAttachments(
    attachments: List<ChatAttachment>,
    onRemovePhoto: (String) -> Unit,
    onRemoveFile: (String) -> Unit,
    fileMaxTextWidthFraction: Float?,
) {
    val layoutScale = LocalLayoutScale.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy((8f * layoutScale).dp)
    ) {
        attachments.forEach { attachment ->
            when (attachment.kind) {
                "photo" -> {
                    Row(
                        modifier = Modifier
                            .width(IntrinsicSize.Min)
                            .shadow((12f * layoutScale).dp, RoundedCornerShape(999f), clip = false)
                            .background(
                                ColorPalette.neutralFFF,
                                RoundedCornerShape(999f),
                            )
                            .border((1f * layoutScale).dp, ColorPalette.neutralE0, RoundedCornerShape(999f))
                            .padding(
                                start = (6f * layoutScale).dp,
                                end = (12f * layoutScale).dp,
                                top = (3f * layoutScale).dp,
                                bottom = (3f * layoutScale).dp
                            ),
                        horizontalArrangement = Arrangement.spacedBy((6f * layoutScale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .width((28f * layoutScale).dp)
                                .height((36f * layoutScale).dp)
                                .shadow((1f * layoutScale).dp, RoundedCornerShape(3f * layoutScale), clip = false)
                                .background(ColorPalette.neutralE6, RoundedCornerShape(3f * layoutScale)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The emoji and label sizes in these chips are plain sp and do not
                            // follow layoutScale.
                            Text(
                                text = "🖼️",
                                color = ColorPalette.neutral5b,
                                style = TextStyle(fontSize = 14f.sp),
                            )
                        }
                        Text(
                            text = "Photo",
                            color = ColorPalette.textPrimary_alpha80,
                            style = TextStyle(fontSize = 13f.sp),
                            maxLines = 1,
                        )
                        Box(
                            modifier = Modifier
                                .width((20f * layoutScale).dp)
                                .height((20f * layoutScale).dp)
                                .clip(RoundedCornerShape(999f))
                                .clickable { onRemovePhoto(attachment.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "×",
                                color = ColorPalette.neutral9b5_alpha80,
                                style = TextStyle(fontSize = 15f.sp),
                            )
                        }
                    }
                }

                else -> {
                    // A given fraction replaces the fixed cap. Otherwise a card is at most 220dp
                    // times the scale, e.g. 330dp at scale 1.5.
                    val fileSlotWidthModifier = fileMaxTextWidthFraction
                        ?.let { fraction -> Modifier.fillMaxWidth(fraction) }
                        ?: Modifier.widthIn(max = (220f * layoutScale).dp)
                    Row(
                        modifier = fileSlotWidthModifier
                            .padding((8f * layoutScale).dp)
                            .shadow((12f * layoutScale).dp, RoundedCornerShape(14f), clip = false)
                            .background(
                                ColorPalette.neutralFFF_alpha95,
                                RoundedCornerShape(14f),
                            )
                            .border((1f * layoutScale).dp, ColorPalette.neutralE0, RoundedCornerShape(14f))
                            .padding(
                                start = (10f * layoutScale).dp,
                                end = (12f * layoutScale).dp,
                                top = (10f * layoutScale).dp,
                                bottom = (10f * layoutScale).dp
                            ),
                        horizontalArrangement = Arrangement.spacedBy((8f * layoutScale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .width((34f * layoutScale).dp)
                                .height((34f * layoutScale).dp)
                                .background(ColorPalette.neutralE6, RoundedCornerShape(11f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "📄",
                                color = ColorPalette.neutral5b_alpha70,
                                style = TextStyle(fontSize = 14f.sp),
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                text = attachment.name ?: "Document",
                                color = ColorPalette.neutral3e,
                                style = TextStyle(fontSize = 13f.sp, fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = "Document",
                                color = ColorPalette.neutral9b5_alpha80,
                                style = TextStyle(fontSize = 11f.sp),
                                maxLines = 1,
                            )
                        }
                        Box(
                            modifier = Modifier
                                .width((24f * layoutScale).dp)
                                .height((24f * layoutScale).dp)
                                .clip(RoundedCornerShape(999f))
                                .clickable { onRemoveFile(attachment.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "×",
                                color = ColorPalette.neutral9b5_alpha80,
                                style = TextStyle(fontSize = 16f.sp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TextFieldScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    s: Float,
) {
    Canvas(modifier = modifier) {
        val scrollbarWidth = (4 * s).dp.toPx()
        // The track and thumb share the right edge. Their width is 4dp times s.
        val rightX = size.width - scrollbarWidth
        // Content height is the viewport plus the scroll range, so the check below returns when
        // there is nothing to scroll.
        val totalHeight = size.height + scrollState.maxValue
        if (totalHeight <= size.height) return@Canvas
        drawRoundRect(
            color = ColorPalette.neutralE0,
            topLeft = Offset(rightX, 0f),
            size = Size(scrollbarWidth, size.height),
            cornerRadius = CornerRadius(scrollbarWidth / 2)
        )
        // Thumb length is proportional to the visible share, e.g. a 100px viewport with maxValue
        // 300 gives 400px in total and a 25px thumb.
        val thumbHeight = (size.height / totalHeight) * size.height
        // Minimum thumb length of 15dp times s keeps the thumb grabbable and visible when the
        // content is very long.
        val thumbHeightMinPx = (15 * s).dp.toPx()
        val safeHeight = thumbHeight.coerceAtLeast(thumbHeightMinPx)
        // Thumb travel is the track minus the thumb, e.g. value 150 of 300 with a 25px thumb puts
        // its top at 0.5 × 75 = 37.5px.
        val thumbTop = if (scrollState.maxValue > 0) {
            (scrollState.value / scrollState.maxValue.toFloat()) * (size.height - safeHeight)
        } else 0f
        drawRoundRect(
            color = ColorPalette.neutral888,
            topLeft = Offset(rightX, thumbTop),
            size = Size(scrollbarWidth, safeHeight),
            cornerRadius = CornerRadius(scrollbarWidth / 2)
        )
    }
}
