/*
 * Renders a message's reasoning card as a tappable header pill and, when expanded, renders the
 * reasoning text as markdown in a TextView. Whether the text is open comes from the host's
 * per-message flag combined with the card's running and collapsed state. The header tap only
 * reports the message id, so the host owns the toggle. A long press on the text launches a
 * coroutine that drives a local popup flag, and each of the popup's three actions clears that flag
 * before calling back to the host.
 */
package com.lorvoro.nook_client.chatbot.message

import android.widget.TextView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.launch

/**
 * The assistant's reasoning card. The header shows the current step (or the finished state) and
 * the elapsed seconds; tapping it toggles the reasoning text. While thinking is still running the
 * text stays open, unless the card was restored collapsed. A long press on the text offers copy,
 * favorite and report.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ThinkingCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    isContentExpanded: Boolean = false,
    onToggleContentExpand: (String) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
) {
    // A message without a thinking card draws nothing, and the return comes before any remembered
    // state is created.
    val card = message.thinkingCard ?: return
    val scale = LocalScreenScale.current
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    val showCopyPopup = remember { mutableStateOf(false) }

    // The card counts as running until its status is End or any system call command arrives. A
    // Stop arriving while the status is still short of End already hides the spinner.
    val isRunning = card.status != ThinkingCardStatus.End && card.systemCallCmd == null
    // Branches are checked in order. Stop and Error win even over a completed timeline, and the
    // history wording applies only to a completed timeline of a history message. A blank title
    // falls back to the generic analysing string.
    val label = when {
        card.systemCallCmd == "Stop" -> stringResource(R.string.chat_assistant_stopped)
        card.systemCallCmd == "Error" -> stringResource(R.string.chat_timeline_error_default)
        card.isTimelineComplete && message.isHistory -> stringResource(R.string.chat_thinking_plan_completed_history)
        card.isTimelineComplete -> stringResource(R.string.chat_thinking_plan_completed)
        card.title.isNotBlank() -> card.title
        else -> stringResource(R.string.chat_thinking_analyzing_for_you)
    }
    // While the card runs and was not restored collapsed, the text is open whatever
    // isContentExpanded holds, so a header tap cannot close it then. Example: running, not
    // collapsed, flag false gives open; ended with the same flag gives closed.
    val expanded = isContentExpanded || (isRunning && !card.isCollapsed)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
    ) {
        // Clip and background come before clickable, so the ripple stays inside the rounded pill.
        // Padding comes after clickable, so the whole pill, padding included, takes the tap.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape((14 * scale).dp))
                .background(ColorPalette.surfaceGrayF5F5F5)
                .clickable { onToggleContentExpand(message.id) }
                .padding(horizontal = (12 * scale).dp, vertical = (6 * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy((6 * scale).dp),
        ) {
            if (isRunning) {
                CircularProgressIndicator(
                    modifier = Modifier.size((12 * scale).dp),
                    color = ColorPalette.theme,
                    strokeWidth = (1.5f * scale).dp,
                )
            }
            Text(
                text = label,
                color = ColorPalette.textAuxiliary,
                fontSize = (13 * scale).sp,
            )
            // A duration of zero or less hides the counter; a duration of 7 is shown as "7s".
            if (card.durationSeconds > 0) {
                Text(
                    text = "${card.durationSeconds}s",
                    color = ColorPalette.textAuxiliary,
                    fontSize = (12 * scale).sp,
                )
            }
            // The chevron appears only when there is text to reveal, and it points up when the
            // text is open. With blank content a header tap still reports the toggle, but nothing
            // opens.
            if (card.content.isNotBlank()) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    modifier = Modifier
                        .size((12 * scale).dp)
                        .rotate(if (expanded) 180f else 0f),
                    tint = ColorPalette.textAuxiliary,
                )
            }
        }

        if (expanded && card.content.isNotBlank()) {
            // combinedClickable needs an onClick, so an empty one is given. Plain taps on the text
            // do nothing, and only a long press acts.
            Box(
                modifier = Modifier
                    .padding(top = (8 * scale).dp, start = (4 * scale).dp)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = {
                            scope.launch { thinkingCardShowCopyPopupAfterDelay(showCopyPopup) }
                        },
                    ),
            ) {
                val markwon = remember(context) { MarkdownRenderer.getThinking(context) }
                // The factory runs once and styles the TextView at 93 percent of the screen scale
                // (0.93 at scale 1). Update also runs on later recompositions, so new card content
                // is set again on the same view.
                AndroidView(
                    factory = { ctx ->
                        TextView(ctx).apply { MarkdownRenderer.applyBaseStyle(this, density, scale * 0.93f) }
                    },
                    update = { tv -> markwon.setMarkdown(tv, card.content) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (showCopyPopup.value) {
                    // The popup sits at the top-left of the text box with no offset. Because it is
                    // focusable, outside taps and back presses reach onDismissRequest, which
                    // clears the flag.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(0, 0),
                        onDismissRequest = { thinkingCardSetShowCopyPopup(showCopyPopup, false) },
                        properties = PopupProperties(focusable = true),
                    ) {
                        Row(
                            modifier = Modifier
                                .shadow(8.dp, RoundedCornerShape((16 * scale).dp))
                                .clip(RoundedCornerShape((16 * scale).dp))
                                .background(ColorPalette.white)
                                .padding(horizontal = (6 * scale).dp),
                        ) {
                            // Copy sends a copy of the message whose text is replaced by the
                            // reasoning, so the host copies the reasoning rather than the reply.
                            ThinkingPopupAction(stringResource(R.string.chat_action_copy), scale) {
                                thinkingCardSetShowCopyPopup(showCopyPopup, false)
                                // The host copies the given text and reports success itself.
                                onCopyText(message.copy(text = card.content))
                            }
                            ThinkingPopupAction(stringResource(R.string.task_detail_favorite), scale) {
                                thinkingCardSetShowCopyPopup(showCopyPopup, false)
                                // Favorite receives only the reasoning string, while report below
                                // receives the original message unchanged.
                                onFavorite(card.content)
                            }
                            ThinkingPopupAction(stringResource(R.string.chat_long_press_report), scale) {
                                thinkingCardSetShowCopyPopup(showCopyPopup, false)
                                onReport(message)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clickable is applied before padding, so the padded area around the label also takes the tap.
 */
@Composable
private fun ThinkingPopupAction(label: String, scale: Float, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = (10 * scale).dp, vertical = (6 * scale).dp),
        color = ColorPalette.textPrimary,
        fontSize = (14 * scale).sp,
    )
}
