/*
 * Draws an assistant reply in two forms. A finished reply shows as selectable markdown, with an
 * optional questionnaire chip and inline copy and regenerate icons. An in-progress reply shows as
 * streamed markdown, or as three pulsing dots before any text arrives. The finished cell hands
 * text display to SelectableMessageText, whose createView builds an AssistantSelectableTextView
 * wired to every field of one shared SelectionStates, so the view and its host read and write the
 * same selection state. The top-level helpers are that view's access to those MutableState values.
 * Every size is multiplied by LocalScreenScale, so a scale of 1.5 turns the 16 dp side padding
 * into 24 dp.
 */
package com.lorvoro.nook_client.chatbot.message

import android.widget.TextView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.Job

// State accessors used by AssistantSelectableTextView.
internal fun assistantIsSelectionMode(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each helper only reads or writes one MutableState's value. Because these are Compose snapshot
 * states, a write made from the view, such as setting showCopyPopup, recomposes any composable
 * that read it, for example the copy pill condition in SelectableMessageText.
 */
internal fun assistantIsAdjustingSelection(state: MutableState<Boolean>): Boolean = state.value
internal fun assistantSetAdjustingSelection(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun assistantSetSelectedText(state: MutableState<String>, value: String) { state.value = value }
internal fun assistantSetSelectionTopPx(state: MutableState<Int>, value: Int) { state.value = value }
internal fun assistantSetSelectionBottomPx(state: MutableState<Int>, value: Int) { state.value = value }
internal fun assistantSetShowCopyPopup(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The debounce and snap jobs are kept in state so a later caller can cancel them; exitSelection in
 * SelectableMessageText cancels both through the same states.
 */
internal fun assistantGetDebounceJob(state: MutableState<Job?>): Job? = state.value
internal fun assistantSetDebounceJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun assistantGetSnapJob(state: MutableState<Job?>): Job? = state.value
internal fun assistantSetSnapJob(state: MutableState<Job?>, value: Job?) { state.value = value }
/**
 * Snapped start and end hold a selection range in character offsets; enterSelection seeds them
 * with 0 and the text length.
 */
internal fun assistantGetSnappedSelStart(state: MutableState<Int>): Int = state.value
internal fun assistantSetSnappedSelStart(state: MutableState<Int>, value: Int) { state.value = value }
internal fun assistantGetSnappedSelEnd(state: MutableState<Int>): Int = state.value
internal fun assistantSetSnappedSelEnd(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * An assistant reply rendered as markdown. Long press opens the message menu; regenerate is
 * offered for the latest reply only. A questionnaire attached to the reply shows a
 * "quick options" entry that reopens its sheet.
 */
@Composable
fun AssistantTextMessageCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onSelectText: (ChatMessage) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onRegenerate: (ChatMessage) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
    isLatestAssistantTextMessage: Boolean = false,
    showMoreMenuInline: Boolean = false,
    onMultiChoiceShowRequested: (List<QuestionnaireItem>) -> Unit = {},
) {
    val scale = LocalScreenScale.current
    // questions is non-null only when the message has a questionnaire, questionsVisible is set and
    // the list is non-empty. An attached but empty list counts as none, so a blank reply with an
    // empty list returns early and draws nothing.
    val questions = message.multiChoiceCard?.takeIf { message.questionsVisible && it.isNotEmpty() }
    // Nothing to draw for an empty reply without a questionnaire.
    if (message.text.isBlank() && questions == null) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
    ) {
        if (message.text.isNotBlank()) {
            // showRegenerate follows isLatestAssistantTextMessage, so the long-press menu offers
            // regenerate on the newest reply only. The same callbacks serve both the menu and the
            // inline icons below.
            SelectableMessageText(
                message = message,
                renderMarkdown = true,
                createView = { ctx, scope, s ->
                    AssistantSelectableTextView(
                        ctx, scope, s.selectionMode, s.isAdjustingSelection, s.selectedText,
                        s.selectionTopPx, s.selectionBottomPx, s.showCopyPopup, s.debounceJob,
                        s.snapJob, s.snappedSelStart, s.snappedSelEnd,
                    )
                },
                textModifier = Modifier.fillMaxWidth(),
                showRegenerate = isLatestAssistantTextMessage,
                onSelectText = onSelectText,
                onCopyText = onCopyText,
                onRegenerate = onRegenerate,
                onReport = onReport,
                onFavorite = onFavorite,
                onCopySuccess = onCopySuccess,
            )
        }

        if (questions != null) {
            // Modifier order matters here. The top padding sits outside the clip, so the gap stays
            // untinted and cannot be tapped. The inner padding comes after clickable, so the whole
            // tinted pill, padding included, takes taps and passes the already filtered questions
            // list.
            Row(
                modifier = Modifier
                    .padding(top = (8 * scale).dp)
                    .clip(RoundedCornerShape((16 * scale).dp))
                    .background(ColorPalette.themeTintBg)
                    .clickable { onMultiChoiceShowRequested(questions) }
                    .padding(horizontal = (12 * scale).dp, vertical = (6 * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.chat_quick_options),
                    color = ColorPalette.theme,
                    fontSize = (13 * scale).sp,
                )
                // The chevron is decorative because the label text already carries the meaning, so
                // it has no content description.
                Icon(
                    painter = painterResource(R.drawable.ic_quick_options_chevron),
                    contentDescription = null,
                    modifier = Modifier.padding(start = (4 * scale).dp).size((12 * scale).dp),
                    tint = ColorPalette.theme,
                )
            }
        }

        // Inline actions under a finished reply: copy always, regenerate for the latest one.
        if (showMoreMenuInline && message.status != MessageStatus.Sending && message.text.isNotBlank()) {
            // The condition leaves out replies still in Sending status and replies with blank
            // text, so a questionnaire-only reply gets the chip but no copy icon.
            Row(
                modifier = Modifier.padding(top = (8 * scale).dp),
                horizontalArrangement = Arrangement.spacedBy((16 * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clickable comes after size, so the tap target is just the icon itself, 18 dp
                // times scale.
                Icon(
                    painter = painterResource(R.drawable.ic_copy),
                    contentDescription = stringResource(R.string.chat_action_copy),
                    modifier = Modifier
                        .size((18 * scale).dp)
                        .clickable { onCopyText(message) },
                    tint = ColorPalette.textAuxiliary,
                )
                if (isLatestAssistantTextMessage) {
                    Icon(
                        painter = painterResource(R.drawable.ic_regenerate),
                        contentDescription = stringResource(R.string.chat_long_press_regenerate),
                        modifier = Modifier
                            .size((18 * scale).dp)
                            .clickable { onRegenerate(message) },
                        tint = ColorPalette.textAuxiliary,
                    )
                }
            }
        }
    }
}

/**
 * The assistant bubble while a reply is on its way: the streamed text so far, or three pulsing
 * dots before the first character arrives.
 */
@Composable
fun AssistantTypingCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
) {
    val scale = LocalScreenScale.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
    ) {
        // The check is isNotEmpty rather than isNotBlank, so the dots give way to the text view as
        // soon as any character arrives, even whitespace.
        if (message.text.isNotEmpty()) {
            val context = LocalContext.current
            val density = LocalDensity.current.density
            // The renderer is remembered per Context, so recompositions for each new chunk reuse
            // one instance.
            val markwon = remember(context) { MarkdownRenderer.get(context) }
            // factory runs once per view and applies the base style and text color. update runs on
            // every recomposition, so each streamed chunk re-renders the whole message.text as
            // markdown, not just the new part.
            AndroidView(
                factory = { ctx ->
                    TextView(ctx).apply {
                        MarkdownRenderer.applyBaseStyle(this, density, scale)
                        setTextColor(ColorPalette.textPrimary.toArgb())
                    }
                },
                update = { tv -> markwon.setMarkdown(tv, message.text) },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // A single infinite transition drives all three dots, so they share one clock.
            val transition = rememberInfiniteTransition(label = "typing")
            Row(horizontalArrangement = Arrangement.spacedBy((6 * scale).dp)) {
                // Each dot fades between 25% and full opacity over 600 ms and then reverses. Its
                // start is delayed by index * 150 ms, so dots 0, 1 and 2 begin at 0, 150 and 300
                // ms and pulse in a wave.
                repeat(3) { index ->
                    val alpha by transition.animateFloat(
                        initialValue = 0.25f,
                        targetValue = 1f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 600, delayMillis = index * 150),
                            repeatMode = RepeatMode.Reverse,
                        ),
                        label = "dot$index",
                    )
                    // alpha is applied before clip and background, so the whole filled circle
                    // fades.
                    Box(
                        modifier = Modifier
                            .size((8 * scale).dp)
                            .alpha(alpha)
                            .clip(CircleShape)
                            .background(ColorPalette.textAuxiliary),
                    )
                }
            }
        }
    }
}
