package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.chatbot.voice.voiceGestureInput
import com.lorvoro.nook_client.ui.theme.ColorPalette

// The composer bar: attachment strip, text field, voice and keyboard buttons, and the send control.
@Composable
private fun ComposerUnified(
    text: String,
    composerState: ComposerState,
    attachments: List<ChatAttachment>,
    isKeyboardVisible: Boolean,
    focusRequester: FocusRequester,
    placeholder: String,
    onTextChanged: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onAddImage: () -> Unit,
    onRemoveAttachment: (String) -> Unit = {},
    onRetryUpload: (String) -> Unit = {},
    onComposerFocus: () -> Unit = {},
    onVoiceLongPress: (() -> Unit)? = null,
    onVoiceRelease: (() -> Unit)? = null,
    onVoiceCancel: (() -> Unit)? = null,
    onVoiceDragStateChange: ((Boolean) -> Unit)? = null,
    requestVoiceModeKey: Long = 0L,
    requestComposerFocusKey: Long = 0L,
    scale: Float,
) {
    val hasAttachments = attachments.isNotEmpty()
    // Any status other than Success counts as pending, failed uploads included, so a failed item
    // blocks sending until it is retried or removed. An empty list gives false.
    val hasPendingUploads = attachments.any { it.uploadStatus != UploadStatus.Success }
    // Scales with screen width relative to a 414dp reference width.
    val widthRatio = LocalConfiguration.current.screenWidthDp / 414.0f

    val cornerRadius = (22 * scale).dp
    // With the keyboard up, the bottom corners are square and the top ones use cornerRadius.
    // Otherwise the 1000dp radius exceeds half the bar height, which gives a full pill.
    val shape = if (isKeyboardVisible) {
        RoundedCornerShape(
            topStart = cornerRadius,
            topEnd = cornerRadius,
            bottomEnd = 0.dp,
            bottomStart = 0.dp,
        )
    } else {
        RoundedCornerShape(1000.dp)
    }

    // Keyboard layout scales by screen width, compact layout by scale. On a 360dp screen
    // widthRatio is about 0.87, so padding is about 9.6dp.
    val horizontalPadding = (if (isKeyboardVisible) 11 * widthRatio else 11 * scale).dp
    val sendButtonSize = (31 * scale).dp
    // In compact mode the inset matches the corner radius, 22dp at scale 1.
    val edgeInset = if (isKeyboardVisible) (22 * widthRatio).dp else cornerRadius
    val rowGap = (7 * scale).dp

    // Voice mode state (replaces text field)
    var isVoiceMode by remember { mutableStateOf(false) }
    // Set only by the bottom-end mic's long press and cleared on release or cancel. It keeps that
    // row, and its gesture handler, composed while the press lasts, even if the keyboard closes
    // meanwhile.
    var isVoiceGestureActive by remember { mutableStateOf(false) }
    // Set when leaving voice mode via the keyboard button; focuses the text field afterwards.
    var pendingShowKeyboard by remember { mutableStateOf(false) }

    // Zero means "no request". The effect reruns only when the key changes, so each request needs
    // a new positive value; passing the same number twice does nothing. A positive key present on
    // first composition fires at once.
    LaunchedEffect(requestVoiceModeKey) {
        if (requestVoiceModeKey > 0L) {
            isVoiceMode = true
        }
    }
    LaunchedEffect(requestComposerFocusKey) {
        if (requestComposerFocusKey > 0L) {
            isVoiceMode = false
        }
    }
    // Keyboard opening (e.g. user tapped the text field) always exits voice mode
    LaunchedEffect(isKeyboardVisible) {
        // Only a change to visible exits voice mode; the keyboard closing leaves the mode as it
        // is.
        if (isKeyboardVisible) isVoiceMode = false
    }
    // Exit voice mode when user has typed or added an image (switch to full message-send state)
    LaunchedEffect(text, hasAttachments) {
        // Either kind of content makes the voice-only layout unusable for sending, so any
        // non-empty text or attachment forces the text field back.
        if (text.isNotEmpty() || hasAttachments) isVoiceMode = false
    }
    // The focus request waits for this effect because the keyboard button's click still has voice
    // mode's empty Box in place of the text field, so the FocusRequester is not attached yet. The
    // flag is cleared first so the next press can trigger it again, and requestFocus throws if the
    // requester is still unattached, which is swallowed.
    LaunchedEffect(pendingShowKeyboard) {
        if (pendingShowKeyboard) {
            pendingShowKeyboard = false
            try {
                focusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }
    // Scroll for text field when content is long
    val textScrollState = rememberScrollState()

    // Keep the newest line in view while typing with the keyboard open
    LaunchedEffect(text) {
        if (isKeyboardVisible) {
            textScrollState.scrollTo(textScrollState.maxValue)
        }
    }
    // True only when the text overflows the capped field height in either direction; in compact
    // mode the field is single-line and this stays false.
    val isTextExpanded = isKeyboardVisible && (
        textScrollState.canScrollForward || textScrollState.canScrollBackward
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = (18 * scale).dp,
                shape = shape,
                ambientColor = ColorPalette.black_alpha12,
                spotColor = ColorPalette.black_alpha12,
            )
            .border(
                width = 1.dp,
                brush = if (isKeyboardVisible) {
                    SolidColor(Color.White)
                } else {
                    Brush.sweepGradient(*ColorPalette.chatGlassGradientStops.toTypedArray())
                },
                shape = shape,
            )
            .clip(shape)
            .background(Color(0xFFF6F6F6))
            .then(
                if (isKeyboardVisible) {
                    Modifier.padding(
                        start = horizontalPadding,
                        top = if (hasAttachments) 0.dp else horizontalPadding,
                        end = horizontalPadding,
                        bottom = horizontalPadding,
                    )
                } else {
                    // Compact mode has no vertical padding; the row's 46 * scale minimum height
                    // sets the bar height.
                    Modifier.padding(start = horizontalPadding, end = (5 * scale).dp)
                },
            ),
    ) {
        // Attachment strip: add-image tile first, then thumbnails; scrolls horizontally
        if (isKeyboardVisible && hasAttachments) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = (5 * scale).dp, top = (8 * scale).dp, end = (5 * scale).dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_add_image),
                    contentDescription = "Add image",
                    modifier = Modifier
                        .size((64 * scale).dp)
                        .clip(RoundedCornerShape((8 * scale).dp))
                        .clickable(onClick = onAddImage),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.width((6 * scale).dp))
                attachments.forEachIndexed { index, item ->
                    ComposerAttachmentPreviewView(
                        item,
                        { onRemoveAttachment(item.id) },
                        { onRetryUpload(item.id) },
                        scale,
                    )
                    // The gap goes only between thumbnails, never after the last one.
                    if (index < attachments.lastIndex) {
                        Spacer(modifier = Modifier.width((10 * scale).dp))
                    }
                }
            }
            Spacer(modifier = Modifier.height(rowGap))
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (isKeyboardVisible) (48 * widthRatio).dp else (46 * scale).dp)
                    .then(
                        if (isKeyboardVisible) {
                            // Leave room for the bottom-end action row
                            Modifier.padding(end = edgeInset + sendButtonSize + rowGap - horizontalPadding)
                        } else {
                            Modifier
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In compact mode the stacked thumbnail takes the gallery icon's place once
                // attachments exist, and also opens the image picker.
                if (!isKeyboardVisible) {
                    if (hasAttachments) {
                        AttachmentStackedThumbnail(
                            attachments,
                            Modifier.padding(start = (2 * scale).dp),
                            onAddImage,
                            scale,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size((20 * scale).dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onAddImage,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_gallery),
                                contentDescription = "Gallery",
                                modifier = Modifier.size((20 * scale).dp),
                                tint = ColorPalette.textPrimary,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width((4 * scale).dp))
                } else {
                    // When keyboard is open, only show the gallery icon while the composer is empty
                    if (!hasAttachments && text.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .size((20 * scale).dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onAddImage,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_gallery),
                                contentDescription = "Gallery",
                                modifier = Modifier.size((20 * scale).dp),
                                tint = ColorPalette.textPrimary,
                            )
                        }
                        Spacer(modifier = Modifier.width((4 * scale).dp))
                    }
                }
                // Voice mode replaces the text field with an empty weighted Box that only takes
                // gestures. Without onVoiceLongPress the Box is inert, and the text field and its
                // FocusRequester are absent.
                if (!isKeyboardVisible && isVoiceMode) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (onVoiceLongPress != null) {
                                    Modifier.voiceGestureInput(
                                        onLongPress = onVoiceLongPress,
                                        onRelease = onVoiceRelease,
                                        onCancel = onVoiceCancel,
                                        onDragStateChange = onVoiceDragStateChange,
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                    )
                } else {
                    Box(modifier = Modifier.weight(1f)) {
                        BasicTextField(
                            value = text,
                            onValueChange = onTextChanged,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (isKeyboardVisible && text.isNotEmpty()) {
                                        Modifier.padding(start = (6 * scale).dp)
                                    } else {
                                        Modifier
                                    },
                                )
                                .then(
                                    if (isKeyboardVisible) {
                                        Modifier.padding(end = (15 * scale).dp)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusRequester(focusRequester)
                                .onFocusChanged { state ->
                                    if (state.hasFocus) {
                                        // Fires on every gain of focus, including focus requested
                                        // from code.
                                        onComposerFocus()
                                    }
                                }
                                .then(
                                    if (isKeyboardVisible) {
                                        // The max height of 45 * scale with a 15 * scale line
                                        // height shows about three lines before the field scrolls.
                                        // Beyond that, isTextExpanded turns true and the scrollbar
                                        // appears.
                                        Modifier
                                            .padding(vertical = (18 * widthRatio).dp)
                                            .heightIn(max = (45 * scale).dp)
                                            .verticalScroll(textScrollState)
                                    } else {
                                        Modifier.padding(vertical = (8 * scale).dp)
                                    },
                                ),
                            textStyle = TextStyle(
                                color = ColorPalette.textPrimary,
                                fontSize = (15 * scale).sp,
                                lineHeight = (15 * scale).sp,
                            ),
                            singleLine = false,
                            maxLines = if (isKeyboardVisible) Int.MAX_VALUE else 1,
                            cursorBrush = SolidColor(ColorPalette.textPrimary),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder is drawn under the inner field in the same
                                    // Box and shows only while the text is empty.
                                    if (text.isEmpty()) {
                                        Text(
                                            text = placeholder,
                                            fontSize = (15 * scale).sp,
                                            color = ColorPalette.textPrimary,
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                        // Overlays the field's Box, inset vertically by cornerRadius (22dp at
                        // scale 1).
                        if (isTextExpanded) {
                            TextFieldScrollbar(
                                textScrollState,
                                Modifier
                                    .matchParentSize()
                                    .padding(vertical = cornerRadius),
                                scale,
                            )
                        }
                        // Compact empty composer: tap focuses the field, long press records voice
                        if (!isKeyboardVisible && text.isEmpty() && onVoiceLongPress != null) {
                            val keyboardController = LocalSoftwareKeyboardController.current
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .voiceGestureInput(
                                        onTap = {
                                            try {
                                                focusRequester.requestFocus()
                                                keyboardController?.show()
                                            } catch (_: Exception) {}
                                        },
                                        onLongPress = onVoiceLongPress,
                                        onRelease = onVoiceRelease,
                                        onCancel = onVoiceCancel,
                                        onDragStateChange = onVoiceDragStateChange,
                                    ),
                            )
                        }
                    }
                }
                if (!isKeyboardVisible) {
                    Spacer(modifier = Modifier.width((4 * scale).dp))
                    if (onVoiceLongPress != null && text.isEmpty()) {
                        val keyboardController = LocalSoftwareKeyboardController.current
                        if (isVoiceMode) {
                            // Leaving voice mode sets pendingShowKeyboard so focus is requested
                            // after the text field is composed again.
                            IconButton(
                                onClick = {
                                    isVoiceMode = false
                                    pendingShowKeyboard = true
                                },
                                modifier = Modifier.size((24 * scale).dp),
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_composer_keyboard),
                                    contentDescription = "Switch to keyboard",
                                    modifier = Modifier.size((24 * scale).dp),
                                    tint = ColorPalette.textPrimary,
                                )
                            }
                        } else {
                            Box(
                                modifier = Modifier
                                    .size((24 * scale).dp)
                                    .voiceGestureInput(
                                        onTap = { isVoiceMode = true },
                                        onLongPress = onVoiceLongPress,
                                        onRelease = onVoiceRelease,
                                        onCancel = onVoiceCancel,
                                        onDragStateChange = onVoiceDragStateChange,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_mic),
                                    contentDescription = "Switch to voice",
                                    modifier = Modifier.size((24 * scale).dp),
                                    tint = ColorPalette.textPrimary,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width((8 * scale).dp))
                    }
                    // Blank or whitespace-only text never sends, even with attachments. With
                    // attachments, every upload must be Success. The same rule is repeated in the
                    // bottom-end row and the two must stay in step.
                    val canSend = text.isNotBlank() && (!hasAttachments || !hasPendingUploads)
                    SendOrStopButton(composerState, canSend, onSend, onStop, scale)
                    Spacer(modifier = Modifier.width((3 * scale).dp))
                }
            }

            // Expanded (or recording) action row pinned to the bottom-end corner
            if (isKeyboardVisible || isVoiceGestureActive) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = edgeInset - horizontalPadding,
                            bottom = ((48 * widthRatio).dp - sendButtonSize) / 2,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onVoiceLongPress != null && text.isEmpty()) {
                        val keyboardController = LocalSoftwareKeyboardController.current
                        val focusManager = LocalFocusManager.current
                        Box(
                            modifier = Modifier
                                .size((24 * scale).dp)
                                .voiceGestureInput(
                                    onTap = {
                                        keyboardController?.hide()
                                        focusManager.clearFocus()
                                        isVoiceMode = true
                                    },
                                    onLongPress = {
                                        isVoiceGestureActive = true
                                        onVoiceLongPress()
                                    },
                                    onRelease = {
                                        isVoiceGestureActive = false
                                        onVoiceRelease?.invoke()
                                    },
                                    onCancel = {
                                        isVoiceGestureActive = false
                                        onVoiceCancel?.invoke()
                                    },
                                    onDragStateChange = onVoiceDragStateChange,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_mic),
                                contentDescription = "Switch to voice",
                                modifier = Modifier.size((24 * scale).dp),
                                tint = ColorPalette.textPrimary,
                            )
                        }
                        Spacer(modifier = Modifier.width((8 * scale).dp))
                    }
                    val canSend = text.isNotBlank() && (!hasAttachments || !hasPendingUploads)
                    SendOrStopButton(composerState, canSend, onSend, onStop, scale)
                }
            }

            if (isVoiceMode && !isKeyboardVisible) {
                Text(
                    text = "\u6309\u4f4f\u8bf4\u8bdd",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(x = ((5 * scale).dp - horizontalPadding) / 2),
                    color = ColorPalette.textPrimary,
                    fontSize = (16 * scale).sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}
