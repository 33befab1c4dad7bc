package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ComposerState
import kotlinx.coroutines.delay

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
  // Null when no keyboard controller is provided; show() is then skipped.
  val keyboardController = LocalSoftwareKeyboardController.current

  // Keyed on requestComposerFocusKey, so each new key value restarts this effect and requests
  // focus again, while recomposing with the same value does nothing.
  LaunchedEffect(requestComposerFocusKey) {
    // The default 0 and negative keys never focus.
    if (requestComposerFocusKey > 0L) {
      // Short delay before requesting focus
      delay(300)
      // FocusRequester.requestFocus throws if the requester is not yet attached; any exception is
      // dropped here, and the keyboard is then not shown.
      try {
        focusRequester.requestFocus()
        // Explicitly show keyboard
        keyboardController?.show()
      } catch (_: Exception) {}
    }
  }

  Column(
    modifier = modifier
      .fillMaxWidth()
      .then(
        if (isKeyboardVisible) {
          // With the keyboard open the composer gets no horizontal or bottom inset.
          Modifier.padding(bottom = 0.dp)
        } else {
          // Scales insets, for example scale 1.5 gives 22.5dp on each side and 10.5dp at the
          // bottom.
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
