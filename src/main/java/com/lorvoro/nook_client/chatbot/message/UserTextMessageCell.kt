/*
 * Draws the user's side of the chat: a text bubble, an image-plus-text message, and a full-screen
 * image viewer. The accessor functions at the top read or assign single MutableState values. The
 * text cell hands SelectableMessageText a factory that builds UserSelectableTextView from the
 * holder's states. The image cell lists thumbnails and nests a text cell under them. It also keeps
 * the tapped URL in local state, which shows ImagePreviewDialog until it is dismissed.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.Job

// State accessors used by UserSelectableTextView.
internal fun userIsSelectionMode(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each accessor only reads or assigns the value of the state it is given. A write recomposes
 * whatever reads that state, as with any MutableState.
 */
internal fun userIsAdjustingSelection(state: MutableState<Boolean>): Boolean = state.value
internal fun userSetAdjustingSelection(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun userSetSelectedText(state: MutableState<String>, value: String) { state.value = value }
internal fun userSetSelectionTopPx(state: MutableState<Int>, value: Int) { state.value = value }
internal fun userSetSelectionBottomPx(state: MutableState<Int>, value: Int) { state.value = value }
internal fun userSetShowCopyPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A null Job means no job is held. The setters only replace the reference and do not cancel the
 * job they overwrite.
 */
internal fun userGetDebounceJob(state: MutableState<Job?>): Job? = state.value
internal fun userSetDebounceJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun userGetSnapJob(state: MutableState<Job?>): Job? = state.value
internal fun userSetSnapJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun userGetSnappedSelStart(state: MutableState<Int>): Int = state.value
internal fun userSetSnappedSelStart(state: MutableState<Int>, value: Int) { state.value = value }
internal fun userGetSnappedSelEnd(state: MutableState<Int>): Int = state.value
internal fun userSetSnappedSelEnd(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * The user's text as a right-aligned bubble, at most three quarters of the screen wide. Long press
 * opens the message menu (no regenerate or report for user messages). A failed send is drawn
 * faded.
 */
@Composable
fun UserTextMessageCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onSelectText: (ChatMessage) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onRegenerate: (ChatMessage) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
) {
    val scale = LocalScreenScale.current
    // The cap uses the configuration width in dp, not the screen scale. On a 360 dp wide screen
    // the bubble is at most 270 dp, and shorter text keeps it narrower.
    val maxBubbleWidth = (LocalConfiguration.current.screenWidthDp * 0.75f).dp
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // Markdown is switched off by the flag, and createView passes the context, scope and ten
        // of the holder's states to the view so both sides act on them. Clip precedes background,
        // so the colour takes the shape with the small top-end corner. A failed send uses the
        // auxiliary text colour.
        SelectableMessageText(
            message = message,
            renderMarkdown = false,
            createView = { ctx, scope, s ->
                UserSelectableTextView(
                    ctx, scope, s.selectionMode, s.isAdjustingSelection, s.selectedText,
                    s.selectionTopPx, s.selectionBottomPx, s.showCopyPopup, s.debounceJob,
                    s.snapJob, s.snappedSelStart, s.snappedSelEnd,
                )
            },
            modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .clip(RoundedCornerShape(topStart = (18 * scale).dp, topEnd = (4 * scale).dp, bottomStart = (18 * scale).dp, bottomEnd = (18 * scale).dp))
                .background(ColorPalette.themeTintBg)
                .padding(horizontal = (14 * scale).dp, vertical = (10 * scale).dp),
            textColor = if (message.status == MessageStatus.Failed) ColorPalette.textAuxiliary else ColorPalette.textPrimary,
            onSelectText = onSelectText,
            onCopyText = onCopyText,
            onRegenerate = onRegenerate,
            onReport = onReport,
            onFavorite = onFavorite,
            onCopySuccess = onCopySuccess,
        )
    }
}

/**
 * A user message with images: the thumbnails right-aligned above the optional text bubble. A tap
 * on a thumbnail opens it full screen.
 */
@Composable
fun UserImageTextMessageCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
) {
    val scale = LocalScreenScale.current
    // Null means no viewer is open. The URL lives only in this cell and is lost when the cell
    // leaves composition.
    var previewUrl by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
    ) {
        // Each attachment gives its remote URL when set, otherwise its local path, and one with
        // neither is dropped. Three attachments where one has no source give two thumbnails.
        val images = message.attachments.mapNotNull { it.remoteUrl ?: it.localPath }
        if (images.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(horizontal = (16 * scale).dp, vertical = (4 * scale).dp),
                horizontalArrangement = Arrangement.spacedBy((6 * scale).dp),
            ) {
                // Each thumbnail is a square of 96 scaled dp, cropped to fill, with a grey
                // background behind it. A tap stores its URL to open the viewer.
                images.forEach { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                            .size((96 * scale).dp)
                            .clip(RoundedCornerShape((10 * scale).dp))
                            .background(ColorPalette.neutralE0)
                            .clickable { previewUrl = url },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The bubble is drawn only for non-blank text, so an images-only message shows just the
        // thumbnails.
        if (message.text.isNotBlank()) {
            UserTextMessageCell(message = message)
        }
    }
    // The dialog opens its own window, so declaring it outside the Column takes no room in the
    // layout.
    previewUrl?.let { url ->
        ImagePreviewDialog(imageUrl = url, onDismiss = { previewUrl = null })
    }
}

/**
 * Full-screen image viewer on black with a back button in the top-left corner.
 */
@Composable
fun ImagePreviewDialog(
    imageUrl: String,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content span the full screen width instead of the
    // platform dialog width. Back presses reach onDismiss through onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The whole black box is clickable, so a tap anywhere, image included, closes the viewer,
        // as does the back button.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onDismiss),
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(8.dp),
                content = `ComposableSingletons$ImagePreviewDialogKt`.`lambda$-1283040217`,
            )
        }
    }
}
