/*
 * Hosts a message's platform TextView inside Compose and adds a long-press menu and a copy pill
 * around it. The caller's createView builds the view from a context, a coroutine scope and one
 * SelectionStates. This file then adds touch and long-click listeners, renders the text on update,
 * and reads the shared states to decide when the pill shows. enterSelection and exitSelection
 * reach the view through a one-slot reference that the factory fills, so neither acts before the
 * view exists. selectedText and selectionTopPx are never written here; the pill reads whatever the
 * view has stored in them.
 */
package com.lorvoro.nook_client.chatbot.message

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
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
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The state a selectable message TextView shares with its composable host while the user picks
 * text in selection mode.
 */
internal class SelectionStates {
    /**
     * selectionMode gates two paths: while it is true the long press falls through to the
     * platform, and the copy pill may show.
     */
    val selectionMode: MutableState<Boolean> = mutableStateOf(false)
    val isAdjustingSelection: MutableState<Boolean> = mutableStateOf(false)
    val selectedText: MutableState<String> = mutableStateOf("")
    /**
     * selectionTopPx positions the copy pill; selectionBottomPx is not read in this file.
     */
    val selectionTopPx: MutableState<Int> = mutableStateOf(0)
    val selectionBottomPx: MutableState<Int> = mutableStateOf(0)
    val showCopyPopup: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Both jobs are kept in state so exitSelection can cancel them when selection ends.
     */
    val debounceJob: MutableState<Job?> = mutableStateOf(null)
    val snapJob: MutableState<Job?> = mutableStateOf(null)
    val snappedSelStart: MutableState<Int> = mutableStateOf(0)
    val snappedSelEnd: MutableState<Int> = mutableStateOf(0)
}

/**
 * Message text drawn by a platform TextView. A long press opens [MessageLongPressMenu]; its
 * "Select" entry switches the view into selection mode with the whole text selected, and a copy
 * pill then follows the selection until it is copied or dismissed.
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
internal fun SelectableMessageText(
    message: ChatMessage,
    renderMarkdown: Boolean,
    createView: (Context, CoroutineScope, SelectionStates) -> TextView,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    textColor: Color = ColorPalette.textPrimary,
    showRegenerate: Boolean = false,
    onSelectText: (ChatMessage) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onRegenerate: (ChatMessage) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
) {
    val context = LocalContext.current
    val scale = LocalScreenScale.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // One SelectionStates per composition is shared by the view built in factory and by the pill
    // logic below.
    val states = remember { SelectionStates() }
    val markwon = remember(context) { MarkdownRenderer.get(context) }
    var showMenu by remember { mutableStateOf(false) }
    var pressOffset by remember { mutableStateOf(IntOffset.Zero) }
    // These are plain arrays, not Compose state, so the listeners write into them without
    // triggering recomposition, and every lambda captures the same remembered instance.
    val lastTouch = remember { floatArrayOf(0f, 0f) }
    val viewRef = remember { arrayOfNulls<TextView>(1) }
    val copyLabel = stringResource(R.string.chat_action_copy)

    // The two flags are cleared first, so the pill disappears on the next composition even if no
    // view is held.
    fun exitSelection() {
        states.selectionMode.value = false
        states.showCopyPopup.value = false
        states.debounceJob.value?.cancel()
        states.snapJob.value?.cancel()
        viewRef[0]?.let { tv ->
            tv.clearFocus()
            tv.setTextIsSelectable(false)
            // setTextIsSelectable(false) also turns long clicks off; the menu needs them back.
            tv.isLongClickable = true
        }
    }

    // Selects the whole text: for a 120-character message, both the snapped range and the
    // Spannable selection become 0..120. If the text is not a Spannable, only the snapped range is
    // set.
    fun enterSelection() {
        val tv = viewRef[0] ?: return
        states.selectionMode.value = true
        tv.setTextIsSelectable(true)
        tv.requestFocus()
        val length = tv.text?.length ?: 0
        states.snappedSelStart.value = 0
        states.snappedSelEnd.value = length
        (tv.text as? Spannable)?.let { Selection.setSelection(it, 0, length) }
    }

    Box(modifier = modifier) {
        AndroidView(
            factory = { ctx ->
                createView(ctx, scope, states).apply {
                    MarkdownRenderer.applyBaseStyle(this, density.density, scale)
                    setTextColor(textColor.toArgb())
                    // Records the ACTION_DOWN point so the long-press menu opens where the finger
                    // went down. Returning false leaves the event to the view's own handling, long
                    // press included.
                    setOnTouchListener { _, event ->
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                            lastTouch[0] = event.x
                            lastTouch[1] = event.y
                        }
                        false
                    }
                    setOnLongClickListener {
                        // In selection mode the platform long press keeps its own meaning.
                        if (states.selectionMode.value) {
                            false
                        } else {
                            // The event coordinates are relative to the TextView itself.
                            pressOffset = IntOffset(lastTouch[0].toInt(), lastTouch[1].toInt())
                            showMenu = true
                            true
                        }
                    }
                    viewRef[0] = this
                }
            },
            update = { tv ->
                if (tv.tag != message.text) {
                    if (renderMarkdown) markwon.setMarkdown(tv, message.text) else tv.text = message.text
                    tv.tag = message.text
                }
            },
            modifier = textModifier,
        )

        if (showMenu) {
            MessageLongPressMenu(
                message = message,
                onDismiss = { showMenu = false },
                onSelect = { m ->
                    enterSelection()
                    onSelectText(m)
                },
                onCopy = onCopyText,
                onRegenerate = onRegenerate,
                onReport = onReport,
                onFavorite = onFavorite,
                pressOffset = pressOffset,
                showRegenerate = showRegenerate,
            )
        }

        if (states.selectionMode.value && states.showCopyPopup.value) {
            // The pill sits 40 dp times scale above selectionTopPx. At scale 1 and density 2,
            // gapPx is 80, so a top of 300 px puts the pill at y 220.
            val gapPx = with(density) { (40 * scale).dp.roundToPx() }
            // The popup is not focusable, so the TextView keeps focus and its selection; any
            // dismiss request ends selection mode.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, states.selectionTopPx.value - gapPx),
                onDismissRequest = { exitSelection() },
                properties = PopupProperties(focusable = false),
            ) {
                Text(
                    text = copyLabel,
                    modifier = Modifier
                        .shadow(8.dp, RoundedCornerShape((16 * scale).dp))
                        .clip(RoundedCornerShape((16 * scale).dp))
                        .background(ColorPalette.white)
                        .clickable {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Copies the text the view last stored in selectedText, not the whole
                            // message, then reports success before leaving selection.
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", states.selectedText.value))
                            onCopySuccess()
                            exitSelection()
                        }
                        .padding(horizontal = (14 * scale).dp, vertical = (6 * scale).dp),
                    color = ColorPalette.textPrimary,
                    fontSize = (14 * scale).sp,
                )
            }
        }
    }
}
