/*
 * Renders a full-screen goal-entry page with a close bar, a scrollable title and suggestion area,
 * and a bottom composer that switches between a typed text field and a hold-to-talk voice area.
 * GoalPlanScreen keeps the draft text and mode flags in local remembered state and reports results
 * only through its callbacks. A suggestion tap and a non-blank typed entry both end in
 * onConfirmGoal, with source "sug" or "manual". Keyboard visibility drives most of the composer
 * layout: when the IME shows, voice mode is dropped, the composer grows multi-line and the mic and
 * send controls move to its bottom-right corner. Composer sizes are multiplied by a width scale
 * measured against a 375 dp design width.
 */
package com.lorvoro.nook_client.page.home.goal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.chatbot.voice.voiceGestureInput
import com.lorvoro.nook_client.ui.components.NookCircleCloseButton
import com.lorvoro.nook_client.ui.components.NookSuggestionCardSection
import com.lorvoro.nook_client.ui.components.NookSuggestionCardUi
import com.lorvoro.nook_client.ui.components.rememberSuggestionRefreshGuard
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Design width in dp that the composer's dimensions were drawn for; the screen width is divided by
 * it to get the scale factor.
 */
private const val GOAL_COMPOSER_DESIGN_BASE_WIDTH = 375f

/**
 * Stateless toward its caller except for the callbacks. Passing onVoiceLongPress as null removes
 * every mic control and the voice gesture overlays. requestVoiceModeKey switches to voice mode
 * each time it changes to a positive value; the default 0 does nothing, and passing the same value
 * again does not re-trigger.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GoalPlanScreen(
    state: GoalPlanUiState,
    onClose: () -> Unit,
    onRefreshSuggestions: () -> Unit,
    onConfirmGoal: (goal: String, source: String) -> Unit,
    onVoiceLongPress: (() -> Unit)? = null,
    onVoiceRelease: (() -> Unit)? = null,
    onVoiceCancel: (() -> Unit)? = null,
    onVoiceDragStateChange: ((Boolean) -> Unit)? = null,
    requestVoiceModeKey: Long = 0L,
) {
    // Draft goal text. It is held with remember, not rememberSaveable, so it survives
    // recomposition but not recreation of the composition.
    var inputText by remember { mutableStateOf("") }
    // Guards the one-time initial focus request, so the keyboard is asked for only on first entry.
    var hasRequestedFocus by remember { mutableStateOf(false) }
    // When true and the keyboard is hidden, the text field is replaced by an empty hold-to-talk
    // area and a centred label.
    var isVoiceMode by remember { mutableStateOf(false) }
    // Set only while a long press on the keyboard-mode mic is in progress, and cleared on release
    // or cancel. It keeps the bottom-right mic and send row on screen if the keyboard closes
    // during that press.
    var isInputFocused by remember { mutableStateOf(false) }
    // 主键盘模式下：语音模式 → 键盘模式 切换时延后请求焦点，确保 IME 稳定弹出
    var pendingShowKeyboard by remember { mutableStateOf(false) }
    // Attached to the text field only while the field is composed. In voice mode the field is
    // absent, so calls to requestFocus are deferred or wrapped in try, because Compose throws when
    // the requester is not attached.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Read on every recomposition; most shape, padding and control-placement choices below branch
    // on it.
    val isImeVisible = WindowInsets.isImeVisible
    val configuration = LocalConfiguration.current
    // Example: a 390 dp wide screen gives 390 / 375 = 1.04, so a 22 unit radius becomes 22.88 dp.
    val scale = configuration.screenWidthDp / GOAL_COMPOSER_DESIGN_BASE_WIDTH

    // Scroll position of the title and suggestion column, kept across recompositions.
    val suggestionsScrollState = rememberScrollState()

    // Internal scroll of the multi-line text field, used only when the keyboard is up.
    val textScrollState = rememberScrollState()

    // The refresh control calls this lambda, not onRefreshSuggestions directly. The helper
    // receives the current loading flag and a callback that shows the "refresh in progress" toast.
    val onRefreshSuggestionsGuarded = rememberSuggestionRefreshGuard(
        loading = state.loading,
        onStartRefresh = onRefreshSuggestions,
        onShowInProgressToast = {
            ToastUtils.showShort(R.string.goal_plan_refresh_request_in_progress)
        }
    )

    // Focuses the field as soon as the screen first enters composition, so the keyboard can open
    // without a tap.
    LaunchedEffect(Unit) {
        if (!hasRequestedFocus) {
            hasRequestedFocus = true
            focusRequester.requestFocus()
        }
    }

    // Keyed on the value, so only a new key relaunches the effect; a repeated identical key leaves
    // the current mode alone.
    LaunchedEffect(requestVoiceModeKey) {
        if (requestVoiceModeKey > 0L) {
            isVoiceMode = true
        }
    }

    // The keyboard appearing always ends voice mode, whichever control opened it.
    LaunchedEffect(isImeVisible) {
        if (isImeVisible) {
            isVoiceMode = false
        }
    }

    // Any typed character also leaves voice mode, because voice controls are offered only for an
    // empty field.
    LaunchedEffect(inputText) {
        if (inputText.isNotEmpty()) isVoiceMode = false
    }

    // Set by the keyboard-switch button together with isVoiceMode = false. That recomposition puts
    // the text field back and attaches focusRequester, and this effect runs afterwards, so the
    // focus request finds an attached field. The flag is reset first so that a later switch can
    // fire it again.
    LaunchedEffect(pendingShowKeyboard) {
        if (pendingShowKeyboard) {
            pendingShowKeyboard = false
            try { focusRequester.requestFocus() } catch (_: Exception) { }
        }
    }
    // Keyed on the text only. While the keyboard is up, each edit scrolls the capped field to its
    // end so the newest line stays visible.
    LaunchedEffect(inputText) {
        if (isImeVisible) {
            textScrollState.scrollTo(textScrollState.maxValue)
        }
    }

    // Example: at scale 1.0 this is 22 dp. It also serves as the vertical padding of the field and
    // the end padding of the bottom-right control row.
    val cornerRadius = (22 * scale).dp
    // With the keyboard up, only the top corners are rounded so the composer sits flat on the
    // keyboard. Otherwise 1000 dp is clamped by the shape to half the height, which gives a pill.
    val inputShape = if (isImeVisible) {
        androidx.compose.foundation.shape.RoundedCornerShape(
            topStart = cornerRadius,
            topEnd = cornerRadius,
            bottomEnd = 0.dp,
            bottomStart = 0.dp
        )
    } else RoundedCornerShape(1000.dp)

    // Trims before sending, so "  run 5k \n" is sent as "run 5k" and an all-whitespace draft is
    // ignored. Focus is cleared before onConfirmGoal so the keyboard is dismissed as the goal is
    // handed off.
    val submitGoal = {
        val text = inputText.trim()
        if (text.isNotEmpty()) {
            focusManager.clearFocus()
            onConfirmGoal(text, "manual")
        }
    }

    // imePadding() 让整体随键盘上移
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(ColorPalette.background)
    ) {
        // Fixed 48 dp top bar below the status bar, holding only the close button at the end edge.
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            NookCircleCloseButton(
                onClick = onClose,
                modifier = Modifier.padding(end = 16.dp)
            )
        }

        // Weight 1f gives this area all the height left between the top bar and the composer, so
        // the composer stays pinned at the bottom.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // 点击建议区域时清除输入框焦点
                    awaitEachGesture {
                        // requireUnconsumed = false lets a press that a suggestion card already
                        // consumed still clear focus. awaitFirstDown does not consume the event
                        // itself, so the cards still receive their clicks.
                        awaitFirstDown(requireUnconsumed = false)
                        focusManager.clearFocus()
                    }
                }
        ) {
            // Capping the column at the box's max height gives verticalScroll a bounded viewport
            // when the parent constrains height. With unbounded height no cap is added.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (constraints.hasBoundedHeight) Modifier.heightIn(max = maxHeight)
                        else Modifier
                    )
                    .verticalScroll(suggestionsScrollState)
            ) {
                Spacer(modifier = Modifier.height(40.dp))
                Text(
                    text = stringResource(R.string.goal_plan_title),
                    color = ColorPalette.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(13.dp))
                Text(
                    text = stringResource(R.string.goal_plan_subtitle),
                    color = ColorPalette.textSecondaryMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Falls back to the view model's default list whenever the state holds no
                // suggestions, so the section is never empty.
                val suggestions = state.suggestions.ifEmpty { GoalPlanViewModel.DEFAULT_SUGGESTIONS }
                // A tapped title has its line breaks removed with no space added, so "Run\n5k"
                // becomes "Run5k". It is then trimmed, tracked under sug_command_click and
                // confirmed with source "sug".
                GoalSuggestionSection(
                    suggestions = suggestions,
                    onSuggestionClick = { item ->
                        val goal = item.title.replace("\n", "").trim()
                        Tracker.trackWithThirdPartyVendors("sug_command_click", mapOf("sug_text" to goal))
                        onConfirmGoal(goal, "sug")
                    },
                    onRefresh = onRefreshSuggestionsGuarded
                )

                // The hint line and its spacer appear only when the state carries a string
                // resource id.
                state.suggestionHintResId?.let { hintResId ->
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(hintResId),
                        color = ColorPalette.textSecondaryMuted_alpha60,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp)
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        // With the keyboard up, the composer spans the full width flush with the keyboard.
        // Otherwise it is inset by 15 and lifted by 7 scaled units.
        val composerModifier = if (isImeVisible) {
            Modifier.padding(bottom = 0.dp)
        } else {
            Modifier
                .padding(horizontal = (15 * scale).dp)
                .padding(bottom = (7 * scale).dp)
        }
        // Navigation-bar padding is applied only while the keyboard is hidden; with the keyboard
        // up, the parent's imePadding sets the bottom offset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(composerModifier)
                .then(if (!isImeVisible) Modifier.navigationBarsPadding() else Modifier)
                .background(ColorPalette.background)
        ) {
            // Minimum height is 65 scaled units with the keyboard and 46 without, for example 65
            // dp or 46 dp at scale 1. Shadow, gradient border and clip all use inputShape, so they
            // follow the pill-to-flat-bottom change together.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = ((if (isImeVisible) 65 else 46) * scale).dp)
                    .shadow(
                        elevation = (18 * scale).dp,
                        shape = inputShape,
                        ambientColor = ColorPalette.black_alpha12,
                        spotColor = ColorPalette.black_alpha12
                    )
                    .border(1.dp, brush = Brush.sweepGradient(*ColorPalette.chatGlassGradientStops.toTypedArray()), shape = inputShape)
                    .clip(inputShape)
                    .background(Color(0xFFF6F6F6)),
                contentAlignment = Alignment.TopStart
            ) {
                // Example at scale 1 with the keyboard up: 22 + 34 + 7 = 63 dp. This keeps text
                // clear of the send button, which is drawn separately at the bottom-right.
                val rowEndPadding = if (isImeVisible) {
                    // 键盘模式：右侧留出发送按钮与输入框右下角的距离
                    (cornerRadius + 34.dp * scale + 7.dp * scale)
                } else {
                    (5 * scale).dp
                }
                // Start padding is a fixed 24 dp and is not scaled, unlike the end padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, end = rowEndPadding)
                        .align(Alignment.CenterStart),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The voice area is an empty weighted box that carries only the gesture
                    // handlers. Its "hold to talk" label is drawn further down, centred over the
                    // whole composer box.
                    if (isVoiceMode && !isImeVisible) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .then(
                                    if (onVoiceLongPress != null) {
                                        // The gesture handlers are attached only when a long-press
                                        // callback exists; otherwise the area is inert.
                                        Modifier.voiceGestureInput(
                                            onLongPress = onVoiceLongPress,
                                            onRelease = onVoiceRelease,
                                            onCancel = onVoiceCancel,
                                            onDragStateChange = onVoiceDragStateChange,
                                        )
                                    } else {
                                        Modifier
                                    }
                                )
                        )
                    } else {
                        // Text-entry path, used whenever voice mode is off or the keyboard is
                        // visible.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // With the keyboard up, the field grows multi-line up to 42 scaled
                            // units and then scrolls inside textScrollState. Without the keyboard
                            // it gets only 8 units of vertical padding and a single line.
                            val textFieldModifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (isImeVisible) Modifier.padding(end = (15 * scale).dp) else Modifier
                                )
                                .focusRequester(focusRequester)
                                .then(
                                    if (isImeVisible) {
                                        Modifier
                                            .padding(vertical = cornerRadius)
                                            .heightIn(max = (42 * scale).dp)
                                            .verticalScroll(textScrollState)
                                    } else {
                                        Modifier
                                            .padding(vertical = (8 * scale).dp)
                                    }
                                )
                            // singleLine is false, so Enter inserts a newline. maxLines limits the
                            // field to one visible line while the keyboard is hidden and removes
                            // the limit while it is shown.
                            BasicTextField(
                                value = inputText,
                                onValueChange = { inputText = it },
                                modifier = textFieldModifier,
                                textStyle = TextStyle(
                                    color = ColorPalette.textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Justify,
                                    lineHeight = 24.sp
                                ),
                                singleLine = false,
                                maxLines = if (isImeVisible) Int.MAX_VALUE else 1,
                                cursorBrush = SolidColor(ColorPalette.primaryBlue),
                                decorationBox = { innerTextField ->
                                    Box(contentAlignment = Alignment.CenterStart) {
                                        // The placeholder is shown only for a truly empty draft;
                                        // whitespace hides it.
                                        if (inputText.isEmpty()) {
                                            Text(
                                                text = stringResource(R.string.goal_plan_input_hint),
                                                color = ColorPalette.textPrimary_alpha80,
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Normal,
                                                textAlign = TextAlign.Justify,
                                                lineHeight = 24.sp
                                            )
                                        }
                                        innerTextField()
                                    }
                                }
                            )
                            // While the keyboard is hidden and the field is empty, this overlay
                            // covers the field. A tap focuses it and shows the keyboard, and a
                            // long press starts voice input directly. Once text exists the overlay
                            // goes away and taps reach the field normally.
                            if (!isImeVisible && inputText.isEmpty() && onVoiceLongPress != null) {
                                val keyboardController = LocalSoftwareKeyboardController.current
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .voiceGestureInput(
                                            onTap = {
                                                // 轻触空输入框时请求焦点并弹出键盘
                                                try {
                                                    focusRequester.requestFocus()
                                                    keyboardController?.show()
                                                } catch (_: Exception) { }
                                            },
                                            onLongPress = onVoiceLongPress,
                                            onRelease = onVoiceRelease,
                                            onCancel = onVoiceCancel,
                                            onDragStateChange = onVoiceDragStateChange,
                                        )
                                )
                            }
                        }
                    }

                    // Inline trailing controls for the keyboard-hidden layout; with the keyboard
                    // up they are replaced by the bottom-right row.
                    if (!isImeVisible) {
                        Spacer(modifier = Modifier.width(4.dp * scale))
                        // 输入框为空时显示语音/键盘切换
                        if (onVoiceLongPress != null && inputText.isEmpty()) {
                            val keyboardController = LocalSoftwareKeyboardController.current
                            // In voice mode the button offers a way back to the keyboard. It only
                            // flips flags and leaves the focus request to the pendingShowKeyboard
                            // effect.
                            if (isVoiceMode) {
                                IconButton(
                                    onClick = {
                                        isVoiceMode = false
                                        pendingShowKeyboard = true
                                    },
                                    modifier = Modifier.size((24 * scale).dp)
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_composer_keyboard),
                                        contentDescription = "Switch to keyboard",
                                        modifier = Modifier.size((24 * scale).dp),
                                        tint = ColorPalette.textPrimary
                                    )
                                }
                            } else {
                                // Tapping the mic enters voice mode, while a long press starts
                                // recording without first switching modes.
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
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_mic),
                                        contentDescription = "Switch to voice",
                                        modifier = Modifier.size((24 * scale).dp),
                                        tint = ColorPalette.textPrimary
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.width(8.dp * scale))
                        }
                        // Enabled only for non-blank text, which matches the trim check in
                        // submitGoal.
                        GoalPlanComposerSendButton(
                            canSend = inputText.isNotBlank(),
                            scale = scale,
                            onSend = submitGoal
                        )
                        Spacer(modifier = Modifier.width(3.dp * scale))
                    }
                }

                // Shown with the keyboard up, or while a keyboard-mode mic press holds
                // isInputFocused after the keyboard has closed.
                if (isImeVisible || isInputFocused) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = cornerRadius, bottom = (17 * scale).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same empty-field rule as the inline mic. The tap hides the keyboard and
                        // clears focus before entering voice mode, because the keyboard-visible
                        // effect would otherwise turn voice mode back off.
                        if (onVoiceLongPress != null && inputText.isEmpty()) {
                            val keyboardController = LocalSoftwareKeyboardController.current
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
                                            isInputFocused = true
                                            onVoiceLongPress?.invoke()
                                        },
                                        onRelease = {
                                            isInputFocused = false
                                            onVoiceRelease?.invoke()
                                        },
                                        onCancel = {
                                            isInputFocused = false
                                            onVoiceCancel?.invoke()
                                        },
                                        onDragStateChange = onVoiceDragStateChange,
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_mic),
                                    contentDescription = "Switch to voice",
                                    modifier = Modifier.size((24 * scale).dp),
                                    tint = ColorPalette.textPrimary
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp * scale))
                        }
                        GoalPlanComposerSendButton(
                            canSend = inputText.isNotBlank(),
                            scale = scale,
                            onSend = submitGoal
                        )
                    }
                }
                // Drawn as a child of the composer box rather than inside the row, so it is
                // centred across the full composer width.
                if (isVoiceMode && !isImeVisible) {
                    Text(
                        text = "按住说话",
                        color = ColorPalette.textPrimary,
                        fontSize = (18 * scale).sp,
                        fontWeight = FontWeight.Normal,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
        }
    }
}

/**
 * Converts suggestion models to generic cards, using the id as a string. A card click is mapped
 * back by finding the first suggestion with that id, so duplicate ids always resolve to the first
 * one and an unmatched id is ignored.
 */
@Composable
private fun GoalSuggestionSection(
    suggestions: List<GoalSuggestionUi>,
    onSuggestionClick: (GoalSuggestionUi) -> Unit,
    onRefresh: () -> Unit,
) {
    val cards = suggestions.map {
        NookSuggestionCardUi(
            id = it.id.toString(),
            icon = it.icon,
            title = it.title,
            subtitle = it.subtitle,
        )
    }
    NookSuggestionCardSection(
        refreshLabel = "换一换",
        cards = cards,
        onCardClick = { card ->
            suggestions.firstOrNull { it.id.toString() == card.id }?.let(onSuggestionClick)
        },
        onRefresh = onRefresh,
    )
}

/**
 * Draws the round send button. When canSend is false it gets the inactive colour and no click
 * handler at all.
 */
@Composable
private fun GoalPlanComposerSendButton(
    canSend: Boolean,
    scale: Float,
    onSend: () -> Unit,
) {
    val bgColor = if (canSend) ColorPalette.theme else ColorPalette.iconInactive
    val baseModifier = Modifier
        .size((34 * scale).dp)
        .shadow(
            elevation = (18 * scale).dp,
            shape = CircleShape,
            ambientColor = ColorPalette.black_alpha12,
            spotColor = ColorPalette.black_alpha12
        )
        .clip(CircleShape)
        .background(bgColor)

    // indication = null removes the press ripple. The remembered interaction source is only needed
    // for that clickable overload.
    val clickableModifier = if (canSend) {
        baseModifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onSend
        )
    } else {
        baseModifier
    }
    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_send),
            contentDescription = null,
            modifier = Modifier.size((13 * scale).dp),
            tint = Color.White
        )
    }
}
