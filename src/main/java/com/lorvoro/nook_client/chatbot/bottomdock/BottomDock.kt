/*
 * Renders the chat screen's bottom dock: a strip of guide action chips above a message composer,
 * with sizes derived from the screen width. BottomDock reads whether the soft keyboard is open and
 * passes that flag down through ComposerSection into ComposerUnified. ComposerUnified uses it to
 * switch between a compact pill bar and an expanded bar docked above the keyboard. ComposerUnified
 * also owns a local voice-mode flag, which the caller can set or clear only by changing the
 * requestVoiceModeKey and requestComposerFocusKey counters. Text, attachments and upload status
 * stay with the caller; this code shows them and reports edits, sends, stops, picks, removals,
 * retries and voice gestures through callbacks.
 */
package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.chatbot.voice.voiceGestureInput
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage

/**
 * Lays out the guide action strip above the composer. The guide actions are hidden while the
 * keyboard is open.
 */
@Composable
fun BottomDock(
    composerText: String,
    composerState: ComposerState,
    composerAttachments: List<ChatAttachment>,
    showGuideActions: Boolean,
    guideActions: List<GuideAction>,
    selectedGuideActionId: String?,
    composerFocusRequester: FocusRequester,
    onTextChanged: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onAddImage: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRetryUpload: (String) -> Unit = {},
    onGuideActionClick: (GuideAction) -> Unit,
    composerPlaceholder: String,
    onComposerFocus: () -> Unit = {},
    onKeyboardVisibleChange: (Boolean) -> Unit = {},
    requestComposerFocusKey: Long = 0L,
    onVoiceLongPress: (() -> Unit)? = null,
    onVoiceRelease: (() -> Unit)? = null,
    onVoiceCancel: (() -> Unit)? = null,
    onVoiceDragStateChange: ((Boolean) -> Unit)? = null,
    requestVoiceModeKey: Long = 0L,
    modifier: Modifier = Modifier,
) {
    // Read on every recomposition, so the whole dock re-lays out when the keyboard opens or
    // closes; this one flag picks between the compact and expanded composer layouts below.
    val isImeVisible = WindowInsets.isImeVisible
    // One factor is computed here and passed to every child, so all dock sizes scale together.
    val dockScale = rememberDockScale()

    // Reports the keyboard state once on first composition and again on each change, because the
    // effect restarts only when its key changes; recompositions with the same value do not call
    // back.
    LaunchedEffect(isImeVisible) {
        onKeyboardVisibleChange(isImeVisible)
    }

    // Navigation-bar padding applies only while the keyboard is closed, so the expanded composer
    // sits directly on the keyboard instead of being lifted by the navigation bar inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (!isImeVisible) Modifier.navigationBarsPadding() else Modifier),
    ) {
        // Chips show only when all three hold: keyboard closed, caller asks for them, and the list
        // is non-empty. Both slide lambdas return the full content height, so the strip moves in
        // from, and out to, just below its own bounds.
        AnimatedVisibility(
            visible = !isImeVisible && showGuideActions && guideActions.isNotEmpty(),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            GuideActionSection(
                actions = guideActions,
                selectedActionId = selectedGuideActionId,
                onActionClick = onGuideActionClick,
                scale = dockScale,
            )
        }
        // Gap between chips and composer, 11dp on a 375dp screen; it is dropped while the keyboard
        // is open so the composer sits tight.
        if (!isImeVisible) {
            Spacer(modifier = Modifier.height((11 * dockScale).dp))
        }
        ComposerSection(
            text = composerText,
            composerState = composerState,
            attachments = composerAttachments,
            isKeyboardVisible = isImeVisible,
            focusRequester = composerFocusRequester,
            placeholder = composerPlaceholder,
            onTextChanged = onTextChanged,
            onSend = onSend,
            onStop = onStop,
            onAddImage = onAddImage,
            onRemoveAttachment = onRemoveAttachment,
            onRetryUpload = onRetryUpload,
            onComposerFocus = onComposerFocus,
            requestComposerFocusKey = requestComposerFocusKey,
            onVoiceLongPress = onVoiceLongPress,
            onVoiceRelease = onVoiceRelease,
            onVoiceCancel = onVoiceCancel,
            onVoiceDragStateChange = onVoiceDragStateChange,
            requestVoiceModeKey = requestVoiceModeKey,
            scale = dockScale,
        )
    }
}

// Screen width, in dp, that the dock layout was designed for.
private const val DESIGN_BASE_WIDTH = 375f

// Scale factor of the dock: current screen width relative to the design base width.
@Composable
private fun rememberDockScale(): Float {
    // Uses the configuration's screen width, not the dock's measured width, so insets or padding
    // around the dock do not affect the factor. Example: a 412dp-wide screen gives 412 / 375 ≈
    // 1.099, so an 11dp gap becomes about 12.1dp.
    val configuration = LocalConfiguration.current
    return (configuration.screenWidthDp / DESIGN_BASE_WIDTH)
}

// The guide action section: a horizontal row of tappable action chips where the selected one is highlighted.

@Composable
private fun GuideActionSection(
    actions: List<GuideAction>,
    selectedActionId: String?,
    onActionClick: (GuideAction) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // A 50 percent corner radius fully rounds each chip's short sides, giving a pill whatever its
    // width.
    val shape = RoundedCornerShape(50)
    val borderColor = ColorPalette.theme

    // Top padding, side padding and the gap between chips all scale with the dock factor; each
    // chip's height is 29dp times the factor.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp * scale)
            .padding(horizontal = 15.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(7.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is by id equality, so a null selectedActionId leaves every chip unselected,
        // and actions that share the selected id are all highlighted.
        actions.forEach { action ->
            val isSelected = action.id == selectedActionId

            // Modifier order matters here. Shadow and clip come first, so the background and
            // border are cut to the pill. Clickable comes before height and padding, so the whole
            // padded chip takes taps, not just the text. A null indication turns off the ripple.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 18.dp*scale,
                        shape = shape,
                        ambientColor = ColorPalette.black_alpha12,
                        spotColor = ColorPalette.black_alpha12,
                    )
                    .clip(shape)
                    .background(
                        color = if (isSelected) {
                            // A selected chip gets a tinted theme background plus the 1dp theme
                            // border below; an unselected chip gets a neutral fill and no border.
                            ColorPalette.themeTintBg
                        } else {
                            ColorPalette.surfaceNeutralF7
                        }
                    )
                    .then(
                        if (isSelected) {
                            Modifier.border(
                                width = 1.dp,
                                color = borderColor,
                                shape = shape,
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onActionClick(action) },
                    )
                    .height(29.dp*scale)
                    .padding(horizontal = 15.dp*scale, vertical = 4.dp*scale),
                contentAlignment = Alignment.Center,
            ) {
                // Label color follows the same selection rule, reusing the border color when
                // selected.
                Text(
                    text = action.label,
                    color = if (isSelected) borderColor else ColorPalette.textPrimary,
                    fontSize = 13.sp*scale,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp*scale,
                )
            }
        }
    }
}

// Lays out the chat composer column and, when requestComposerFocusKey is positive,
// focuses the composer and shows the keyboard after a short delay.
@Composable
private fun ComposerSection(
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
  onRemoveAttachment: (String) -> Unit,
  onRetryUpload: (String) -> Unit = {},
  onComposerFocus: () -> Unit = {},
  requestComposerFocusKey: Long = 0L,
  onVoiceLongPress: (() -> Unit)? = null,
  onVoiceRelease: (() -> Unit)? = null,
  onVoiceCancel: (() -> Unit)? = null,
  onVoiceDragStateChange: ((Boolean) -> Unit)? = null,
  requestVoiceModeKey: Long = 0L,
  scale: Float,
  modifier: Modifier = Modifier
) {
  // Taken from the composition so the focus effect below can raise the keyboard explicitly after
  // focusing.
  val keyboardController = LocalSoftwareKeyboardController.current

  // Restarts each time the caller passes a new key value. Zero or negative values do nothing, so
  // the default 0L never takes focus. Passing the same positive value again does not refocus, so
  // callers must change the number, for example a counter, to ask again.
  LaunchedEffect(requestComposerFocusKey) {
    if (requestComposerFocusKey > 0L) {
      // Short delay before requesting focus
      delay(300)
      // requestFocus throws when the requester is not attached to a composed field; swallowing it
      // means a missing field just skips both the focus and the keyboard steps.
      try {
        focusRequester.requestFocus()
        // Explicitly show keyboard
        keyboardController?.show()
      } catch (_: Exception) {}
    }
  }

  // With the keyboard open, side and bottom padding are removed so the composer spans the full
  // width above the keyboard. Closed, it gets 15dp sides and a 7dp bottom at scale 1.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .then(
        if (isKeyboardVisible) {
          Modifier.padding(bottom = 0.dp)
        } else {
          Modifier.padding(horizontal = (15 * scale).dp).padding(bottom = (7 * scale).dp)
        }
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ComposerUnified(
      text = text,
      composerState = composerState,
      attachments = attachments,
      isKeyboardVisible = isKeyboardVisible,
      focusRequester = focusRequester,
      placeholder = placeholder,
      onTextChanged = onTextChanged,
      onSend = onSend,
      onStop = onStop,
      onAddImage = onAddImage,
      onRemoveAttachment = onRemoveAttachment,
      onRetryUpload = onRetryUpload,
      onComposerFocus = onComposerFocus,
      onVoiceLongPress = onVoiceLongPress,
      onVoiceRelease = onVoiceRelease,
      onVoiceCancel = onVoiceCancel,
      onVoiceDragStateChange = onVoiceDragStateChange,
      requestVoiceModeKey = requestVoiceModeKey,
      requestComposerFocusKey = requestComposerFocusKey,
      scale = scale,
    )
  }
}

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
    // Any attachment switches the compact bar to stacked thumbnails and the expanded bar to the
    // attachment strip.
    val hasAttachments = attachments.isNotEmpty()
    // True if any attachment is not Success, so Pending, Uploading and Failed all count as pending
    // and block sending while attachments exist.
    val hasPendingUploads = attachments.any { it.uploadStatus != UploadStatus.Success }
    // Scales with screen width relative to a 414dp reference width.
    val widthRatio = LocalConfiguration.current.screenWidthDp / 414.0f

    // This radius is also reused as the scrollbar's vertical inset and, with the keyboard closed,
    // as the edge inset of the action area.
    val cornerRadius = (22 * scale).dp
    // Expanded, only the top corners round and the bottom is square against the keyboard. Compact,
    // a 1000dp radius is clamped to half the bar height, giving a full pill.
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

    // Expanded sizes follow widthRatio (414dp base) and compact ones follow scale (375dp base). On
    // a 414dp screen widthRatio is 1.0 and scale about 1.104, so this padding is 11dp expanded and
    // about 12.1dp compact.
    val horizontalPadding = (if (isKeyboardVisible) 11 * widthRatio else 11 * scale).dp
    val sendButtonSize = (31 * scale).dp
    // Distance from the bar's right edge to the send button in the expanded action row.
    val edgeInset = if (isKeyboardVisible) (22 * widthRatio).dp else cornerRadius
    val rowGap = (7 * scale).dp

    // Voice mode state (replaces text field)
    var isVoiceMode by remember { mutableStateOf(false) }
    // True only between a long press on the expanded mic button and its release or cancel; it
    // keeps the bottom-end action row composed while that gesture runs.
    var isVoiceGestureActive by remember { mutableStateOf(false) }
    // Set when leaving voice mode via the keyboard button; focuses the text field afterwards.
    var pendingShowKeyboard by remember { mutableStateOf(false) }

    // Caller-driven entry into voice mode; as with the focus key, only a new positive value
    // triggers it.
    LaunchedEffect(requestVoiceModeKey) {
        if (requestVoiceModeKey > 0L) {
            isVoiceMode = true
        }
    }
    // A focus request always leaves voice mode, so the text field is back in composition before
    // ComposerSection's delayed requestFocus runs.
    LaunchedEffect(requestComposerFocusKey) {
        if (requestComposerFocusKey > 0L) {
            isVoiceMode = false
        }
    }
    // Keyboard opening (e.g. user tapped the text field) always exits voice mode
    LaunchedEffect(isKeyboardVisible) {
        // This effect clears voice mode only when the keyboard opens; closing the keyboard leaves
        // the flag as it is.
        if (isKeyboardVisible) isVoiceMode = false
    }
    // Exit voice mode when user has typed or added an image (switch to full message-send state)
    LaunchedEffect(text, hasAttachments) {
        // Keyed on both text and attachment presence, so typing a character or adding the first
        // image exits voice mode; clearing them later does not re-enter it.
        if (text.isNotEmpty() || hasAttachments) isVoiceMode = false
    }
    // Focus is requested here rather than in the keyboard button's click, because the text field
    // only enters composition after isVoiceMode turns false; this effect runs after that
    // recomposition. The flag is reset so the next click can set it to true again and restart the
    // effect.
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
        // Runs on every text change but scrolls only when expanded, since textScrollState is
        // attached to the field only in that layout.
        if (isKeyboardVisible) {
            textScrollState.scrollTo(textScrollState.maxValue)
        }
    }
    // True only when expanded and the content is taller than the 45dp cap, which is when the
    // scrollbar overlay is drawn. Reading the canScroll values makes this recompose as scrolling
    // changes them.
    val isTextExpanded = isKeyboardVisible && (
        textScrollState.canScrollForward || textScrollState.canScrollBackward
    )
    // Shadow comes before the border, then clip and background, so the gray fill is cut to the
    // current shape; the trailing padding only insets the content.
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
                    // The compact bar is outlined with a sweep gradient built by spreading the
                    // palette's stop list into the vararg call; the expanded bar uses a plain
                    // white 1dp line.
                    Brush.sweepGradient(*ColorPalette.chatGlassGradientStops.toTypedArray())
                },
                shape = shape,
            )
            .clip(shape)
            .background(Color(0xFFF6F6F6))
            .then(
                if (isKeyboardVisible) {
                    // Top padding is dropped while the attachment strip is shown, since the strip
                    // carries its own 8dp top padding.
                    Modifier.padding(
                        start = horizontalPadding,
                        top = if (hasAttachments) 0.dp else horizontalPadding,
                        end = horizontalPadding,
                        bottom = horizontalPadding,
                    )
                } else {
                    // Compact mode has no vertical padding and a smaller end inset, so the row's
                    // minimum height and the send button set the bar's height.
                    Modifier.padding(start = horizontalPadding, end = (5 * scale).dp)
                },
            ),
    ) {
        // Attachment strip: add-image tile first, then thumbnails; scrolls horizontally
        if (isKeyboardVisible && hasAttachments) {
            // The add-image tile comes first, then one preview per attachment in list order; this
            // row scrolls horizontally with its own scroll state, separate from the text scroll
            // state.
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
                    // Spacers go only between items, never after the last: with three attachments
                    // the gaps follow indexes 0 and 1.
                    if (index < attachments.lastIndex) {
                        Spacer(modifier = Modifier.width((10 * scale).dp))
                    }
                }
            }
            // rowGap separates the strip from the text row below.
            Spacer(modifier = Modifier.height(rowGap))
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            // Minimum height is 48dp times widthRatio expanded, or 46dp times scale compact.
            // Expanded end padding reserves room for the overlaid action row: at ratio and scale 1
            // it is 22 + 31 + 7 − 11 = 49dp. The 11dp is subtracted because the column already
            // pads the end by horizontalPadding.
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
                // Compact leading slot shows stacked thumbnails once attachments exist, otherwise
                // a gallery icon; both call onAddImage.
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
                        // Expanded, the gallery icon shows only while there is no text and no
                        // attachment; once attachments exist, the strip's add tile is shown in its
                        // place.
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
                // Compact voice mode swaps the text field for an empty weighted box, with the
                // fixed label drawn at the end of the outer Box centered over it. Gesture input is
                // attached only when a long-press callback exists; otherwise the box ignores
                // touches.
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
                        // Compact mode shows at most one line. Expanded allows unlimited lines,
                        // capped at 45dp tall and scrolled by textScrollState. singleLine stays
                        // false, so Enter inserts a newline and sending happens only through the
                        // send button.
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
                                        onComposerFocus()
                                    }
                                }
                                .then(
                                    if (isKeyboardVisible) {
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
                                    // The placeholder sits behind the inner field in the same Box
                                    // and disappears as soon as any character, even a space, is
                                    // typed.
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
                        // The scrollbar overlays the field's Box and is inset vertically by
                        // cornerRadius, so its track stays clear of the top and bottom edges.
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
                            // This box is composed after the field, so it is drawn and hit-tested
                            // above it, and taps reach the field only through onTap. That tap both
                            // focuses and explicitly shows the keyboard; requestFocus is wrapped
                            // because it throws if the field is not attached.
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
                // Compact trailing controls: a voice toggle only while the text is empty and voice
                // callbacks exist, then the send or stop button.
                if (!isKeyboardVisible) {
                    Spacer(modifier = Modifier.width((4 * scale).dp))
                    if (onVoiceLongPress != null && text.isEmpty()) {
                        val keyboardController = LocalSoftwareKeyboardController.current
                        // In voice mode, the button returns to typing through pendingShowKeyboard.
                        // Otherwise, a tap on the mic box enters voice mode, while a long press
                        // starts recording without switching modes.
                        if (isVoiceMode) {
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
                    // Send needs non-blank text and, if attachments exist, every one must have
                    // reached Success. Example: text "hi" with one Uploading image gives false;
                    // whitespace-only text gives false even with all images uploaded.
                    val canSend = text.isNotBlank() && (!hasAttachments || !hasPendingUploads)
                    // While Generating, the stop button replaces send regardless of canSend.
                    SendOrStopButton(composerState, canSend, onSend, onStop, scale)
                    Spacer(modifier = Modifier.width((3 * scale).dp))
                }
            }

            // Expanded (or recording) action row pinned to the bottom-end corner
            if (isKeyboardVisible || isVoiceGestureActive) {
                // The bottom padding centers a 31dp button in the 48dp minimum row height: at
                // ratio and scale 1, (48 − 31) / 2 = 8.5dp. The end padding subtracts
                // horizontalPadding because the column already insets by it.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = edgeInset - horizontalPadding,
                            bottom = ((48 * widthRatio).dp - sendButtonSize) / 2,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same rule as in the compact row: the mic appears only with empty text and
                    // voice callbacks present.
                    if (onVoiceLongPress != null && text.isEmpty()) {
                        val keyboardController = LocalSoftwareKeyboardController.current
                        val focusManager = LocalFocusManager.current
                        // Tap hides the keyboard, clears focus and enters voice mode; the keyboard
                        // effect clears voice mode only on opening, so the mode survives the
                        // keyboard closing. Long press sets isVoiceGestureActive and release or
                        // cancel clears it around the caller's callbacks. That keeps this row, and
                        // the box detecting the gesture, composed if the keyboard closes
                        // mid-gesture.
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
                    // Computed the same way as in the compact row.
                    val canSend = text.isNotBlank() && (!hasAttachments || !hasPendingUploads)
                    SendOrStopButton(composerState, canSend, onSend, onStop, scale)
                }
            }

            // Shown only in compact voice mode, centered over the bar. The column pads the start
            // by horizontalPadding and the end by 5dp, so the offset recenters the label across
            // the full bar: at scale 1 it is (5 − 11) / 2 = −3dp.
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

/**
 * Draws a thin vertical scrollbar at the right edge of its area: a light full-height track and a
 * darker thumb sized and placed from the scroll state. The s factor scales the 4dp width and the
 * 15dp minimum thumb height.
 */
@Composable
private fun TextFieldScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    s: Float,
) {
    Canvas(modifier = modifier) {
        val scrollbarWidth = (4 * s).dp.toPx()
        val rightX = size.width - scrollbarWidth
        // Content height is the visible height plus maxValue; with maxValue 0 nothing is drawn.
        val totalHeight = size.height + scrollState.maxValue
        if (totalHeight <= size.height) return@Canvas
        drawRoundRect(
            color = ColorPalette.neutralE0,
            topLeft = Offset(rightX, 0f),
            size = Size(scrollbarWidth, size.height),
            cornerRadius = CornerRadius(scrollbarWidth / 2)
        )
        // Thumb height is the visible share of the content times the track height. Example: 100px
        // visible with maxValue 300 gives 100 / 400 × 100 = 25px, raised to the minimum if
        // smaller.
        val thumbHeight = (size.height / totalHeight) * size.height
        val thumbHeightMinPx = (15 * s).dp.toPx()
        val safeHeight = thumbHeight.coerceAtLeast(thumbHeightMinPx)
        // The thumb travels over the track minus its own height: at value 150 of 300 with a 25px
        // thumb, top = 0.5 × 75 = 37.5px.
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

@Composable
private fun SendOrStopButton(
    state: ComposerState,
    canSend: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    scale: Float,
) {
    // 34dp at scale 1; the stop and send variants both use this size.
    val size = 34.dp * scale

    // Generating shows only the stop control and returns early, so the send button is never
    // composed at the same time.
    if (state == ComposerState.Generating) {
        // Theme-colored circle with a white square stop mark.
        IconButton(
            onClick = onStop,
            modifier = Modifier.size(size),
        ) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(ColorPalette.theme),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp * scale)
                        .clip(RoundedCornerShape(2.dp * scale))
                        .background(Color.White)
                )
            }
        }
        // Below, the send circle's clickable is disabled whenever canSend is false, so taps on the
        // dimmed button do nothing and onSend is not called.
        return
    }

    // Send button: theme-colored when canSend, otherwise dimmed.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp * scale,
                shape = CircleShape,
                ambientColor = ColorPalette.black_alpha12,
                spotColor = ColorPalette.black_alpha12,
            )
            .clip(CircleShape)
            .background(
                if (canSend) ColorPalette.theme
                else ColorPalette.iconInactive
            )
            .clickable(
                enabled = canSend,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = { onSend() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays white in both states; only the background shows whether sending is
        // enabled.
        Icon(
            painter = painterResource(R.drawable.ic_send),
            contentDescription = "Send",
            tint = Color.White,
            modifier = Modifier.size(14.dp * scale),
        )
    }
}

// Draws a single chat attachment preview, including its upload or failure overlay
// and its remove control.
@Composable
private fun ComposerAttachmentPreviewView(
    attachment: ChatAttachment,
    onRemove: () -> Unit,
    onRetry: () -> Unit = {},
    s: Float,
    modifier: Modifier = Modifier
) {
    // Both labels are read on every composition so either is ready for the failed overlay below.
    val tapToRetryLabel = stringResource(id = R.string.chat_upload_tap_retry)
    val failedLabel = stringResource(id = R.string.chat_upload_failed_status)
    // Pending and Uploading both get the spinner overlay; Success shows the bare image.
    val isUploading = attachment.uploadStatus == UploadStatus.Pending || attachment.uploadStatus == UploadStatus.Uploading
    val isFailed = attachment.uploadStatus == UploadStatus.Failed

    Box(
        modifier = modifier.size(64.dp * s)
    ) {
        // The local file is preferred over the remote URL, so a just-picked image previews before
        // upload finishes; with neither, a gray IMG tile is shown.
        val previewModel = attachment.localPath ?: attachment.remoteUrl
        if (previewModel != null) {
            AsyncImage(
                model = previewModel,
                contentDescription = "Attachment preview",
                modifier = Modifier
                    .size(64.dp * s)
                    .clip(RoundedCornerShape(8.dp * s)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(64.dp * s)
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(ColorPalette.neutralE0),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "IMG",
                    color = ColorPalette.neutral999,
                    fontSize = 9.sp * s
                )
            }
        }

        if (isUploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp * s),
                    color = Color.White,
                    strokeWidth = 2.dp * s
                )
            }
        }

        // Only network failures are tappable and call onRetry; other failures show the failed
        // label with no action.
        if (isFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .then(
                        if (attachment.isNetworkError) {
                            Modifier.clickable(onClick = onRetry)
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (attachment.isNetworkError) tapToRetryLabel else failedLabel,
                    color = Color.White,
                    fontSize = 10.sp * s,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // A 40dp touch box, offset by half its size right and up, is centered on the preview's
        // top-end corner. This gives a large tap target around the 14dp icon that reaches outside
        // the 64dp preview.
        val closeBox = 40.dp * s
        val closeIcon = 14.dp * s
        val offsetPart = closeBox / 2
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = offsetPart, y = -offsetPart)
                .size(closeBox)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_attachment_close),
                contentDescription = "Remove",
                modifier = Modifier.size(closeIcon)
            )
        }
    }
}

// Compact-mode stand-in for the gallery icon once attachments exist: up to three thumbnails
// stacked with a small offset, the newest on top. Tapping it opens the image picker again.
@Composable
private fun AttachmentStackedThumbnail(
    attachments: List<ChatAttachment>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    s: Float,
) {
    // Only the last three attachments are shown. Box children draw in order, so later ones draw
    // over earlier ones and the newest is on top.
    val shown = attachments.takeLast(3)
    val thumb = 22.dp * s
    val step = 4.dp * s
    // Width grows by one step per extra thumbnail: three thumbnails at scale 1 take 22 + 2 × 4 =
    // 30dp. The caller composes this only with a non-empty list.
    Box(
        modifier = modifier
            .size(width = thumb + step * (shown.size - 1), height = thumb)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        // Each thumbnail shifts right by index steps; an attachment with neither a local path nor
        // a URL shows only the gray background.
        shown.forEachIndexed { index, attachment ->
            val model = attachment.localPath ?: attachment.remoteUrl
            Box(
                modifier = Modifier
                    .offset(x = step * index)
                    .size(thumb)
                    .clip(RoundedCornerShape(4.dp * s))
                    .border(1.dp, Color.White, RoundedCornerShape(4.dp * s))
                    .background(ColorPalette.neutralE0),
            ) {
                if (model != null) {
                    AsyncImage(
                        model = model,
                        contentDescription = null,
                        modifier = Modifier.size(thumb),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}
