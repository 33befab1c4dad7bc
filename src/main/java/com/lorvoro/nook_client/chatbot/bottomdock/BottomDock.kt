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
    val isImeVisible = WindowInsets.isImeVisible
    // One scale is shared by the strip, the gap and the composer so they resize together.
    val dockScale = rememberDockScale()

    // Keyed on isImeVisible, so the callback gets the initial state on first composition and again
    // only when the keyboard opens or closes, not on other recompositions.
    LaunchedEffect(isImeVisible) {
        onKeyboardVisibleChange(isImeVisible)
    }

    // Navigation bar padding applies only while the keyboard is hidden, so the dock does not keep
    // a navigation-bar-height gap while the keyboard is open.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (!isImeVisible) Modifier.navigationBarsPadding() else Modifier),
    ) {
        // The strip needs all three: keyboard closed, the flag on and a non-empty list. It slides
        // by its own full height.
        AnimatedVisibility(
            visible = !isImeVisible && showGuideActions && guideActions.isNotEmpty(),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            GuideActionSection(
                guideActions = guideActions,
                selectedGuideActionId = selectedGuideActionId,
                onGuideActionClick = onGuideActionClick,
                scale = dockScale,
            )
        }
        // This gap stays while the keyboard is hidden even when the guide strip is not shown. At
        // scale 1.2 it is 13.2dp.
        if (!isImeVisible) {
            Spacer(modifier = Modifier.height((11 * dockScale).dp))
        }
        ComposerSection(
            composerText = composerText,
            composerState = composerState,
            composerAttachments = composerAttachments,
            isImeVisible = isImeVisible,
            composerFocusRequester = composerFocusRequester,
            composerPlaceholder = composerPlaceholder,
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
