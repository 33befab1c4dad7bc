/*
 * Draws the information-confirm card: a title row with an optional confirmed mark, one label/value
 * row per collected item, and a confirm button. Editing and confirming are allowed only when the
 * card is the latest, unconfirmed and not from history. While editing, editingLabel names the item
 * whose row is swapped for InfoConfirmEditRow, which reports its trimmed draft back through
 * onDone. The card never changes item values itself: a changed value goes out through
 * onEditTriggered and the confirm tap through onConfirm, and new values appear only when the
 * caller passes an updated message.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * The information-confirm card: one row per collected item. On the latest unconfirmed card each
 * value can be edited in place (the new text is reported through [onEditTriggered]) and the
 * confirm button starts planning. Once confirmed, the card shows a check mark; a card confirmed
 * in this session first plays the success animation and then reports it consumed.
 */
@Composable
fun InfoConfirmCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    isLatestCard: Boolean = true,
    shouldPlayEntranceAnimation: Boolean = false,
    onEditTriggered: (InfoConfirmItem, String) -> Unit = { _, _ -> },
    onConfirm: (ChatMessage) -> Unit = {},
    onEntranceAnimationPlayed: () -> Unit = {},
) {
    // A message without an infoConfirmCard renders nothing.
    val card = message.infoConfirmCard ?: return
    val scale = LocalScreenScale.current
    // All three conditions must hold. A latest card that is already confirmed, or any card loaded
    // from history, stays read-only, with no edit icons and no confirm button.
    val editable = isLatestCard && !card.isConfirmed && !message.isHistory
    // Holds the label of the item being edited, or null when none. It is keyed on message.id, so a
    // reused cell drops the edit when it shows another message. Rows match by label, so two items
    // sharing a label would both open for editing at once.
    var editingLabel by remember(message.id) { mutableStateOf<String?>(null) }
    val shape = RoundedCornerShape((20 * scale).dp)

    // The first padding is the outer margin outside the clipped, bordered white box; the last is
    // the inner content padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp)
            .clip(shape)
            .border((1 * scale).dp, ColorPalette.borderSlateF1F5F9, shape)
            .background(ColorPalette.white)
            .padding((16 * scale).dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = card.title.ifBlank { stringResource(R.string.chat_info_confirm_default_title) },
                modifier = Modifier.weight(1f),
                color = ColorPalette.textPrimary,
                fontSize = (16 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (card.isConfirmed) {
                // The success animation plays only when the card is confirmed and the caller asks
                // for it; otherwise a static filled check icon stands in.
                if (shouldPlayEntranceAnimation) {
                    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.info_confirm_success))
                    // iterations = 1 plays the composition once, so progress climbs to 1 and then
                    // stops.
                    val progress by animateLottieCompositionAsState(composition, iterations = 1)
                    LottieAnimation(composition, { progress }, Modifier.size((24 * scale).dp))
                    // Keyed on progress, the effect re-runs on each new value and calls
                    // onEntranceAnimationPlayed once progress reaches 1. The animation stays on
                    // screen until the caller stops passing shouldPlayEntranceAnimation, after
                    // which the static icon appears.
                    LaunchedEffect(progress) {
                        if (progress >= 1f) onEntranceAnimationPlayed()
                    }
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_check_circle_filled),
                        contentDescription = stringResource(R.string.chat_info_confirm_confirmed_cd),
                        modifier = Modifier.size((20 * scale).dp),
                        tint = ColorPalette.theme,
                    )
                }
            }
        }
        Spacer(Modifier.height((12 * scale).dp))
        card.items.forEach { item ->
            if (editingLabel == item.label && editable) {
                // editingLabel is cleared first, so the row returns to display mode either way.
                // onEditTriggered fires only for a real change: with value "abc", a draft of " abc
                // " trims to the same text and reports nothing.
                InfoConfirmEditRow(
                    item = item,
                    scale = scale,
                    onDone = { newValue ->
                        editingLabel = null
                        if (newValue != item.value) onEditTriggered(item, newValue)
                    },
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = (6 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed label width of 88 dp times scale lines the values up in one column
                    // across rows.
                    Text(
                        text = item.label,
                        modifier = Modifier.width((88 * scale).dp),
                        color = ColorPalette.textAuxiliary,
                        fontSize = (14 * scale).sp,
                    )
                    // weight(1f) gives the value whatever space is left after the label and the
                    // optional edit icon.
                    Text(
                        text = item.value,
                        modifier = Modifier.weight(1f),
                        color = ColorPalette.textPrimary,
                        fontSize = (14 * scale).sp,
                    )
                    if (editable) {
                        // Tapping the pencil puts this item's label in editingLabel. On the next
                        // composition that swaps the row for InfoConfirmEditRow and closes any
                        // other open edit.
                        Icon(
                            painter = painterResource(R.drawable.ic_edit),
                            contentDescription = stringResource(R.string.chat_info_confirm_modify_template, item.label),
                            modifier = Modifier
                                .size((16 * scale).dp)
                                .clickable { editingLabel = item.label },
                            tint = ColorPalette.textAuxiliary,
                        )
                    }
                }
            }
        }
        // The confirm button exists only while the card is editable and passes the whole message
        // to onConfirm. The unsaved draft of an open edit lives only inside InfoConfirmEditRow, so
        // it is not included.
        if (editable) {
            Spacer(Modifier.height((12 * scale).dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape((22 * scale).dp))
                    .background(ColorPalette.theme)
                    .clickable { onConfirm(message) }
                    .padding(vertical = (10 * scale).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.chat_info_confirm_start_planning),
                    color = Color.White,
                    fontSize = (15 * scale).sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Inline editor for one item. It holds a local draft, focuses the field on entry, and hands the
 * trimmed draft to onDone from both the keyboard Done action and the check icon.
 */
@Composable
private fun InfoConfirmEditRow(
    item: InfoConfirmItem,
    scale: Float,
    onDone: (String) -> Unit,
) {
    // The draft is keyed on item, so a new item object from the caller restarts it from the
    // current value.
    var value by remember(item) { mutableStateOf(item.value) }
    val focusRequester = remember { FocusRequester() }
    // Runs once when the editor enters composition. requestFocus can throw if the requester is not
    // yet attached; the catch turns that into simply leaving the field unfocused.
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
        } catch (_: Exception) {
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = (6 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.label,
            modifier = Modifier.width((88 * scale).dp),
            color = ColorPalette.textAuxiliary,
            fontSize = (14 * scale).sp,
        )
        // singleLine with ImeAction.Done gives the keyboard a Done key instead of a newline.
        BasicTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .clip(RoundedCornerShape((8 * scale).dp))
                .background(ColorPalette.surfaceGrayF5F5F5)
                .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
            textStyle = TextStyle(color = ColorPalette.textPrimary, fontSize = (14 * scale).sp),
            singleLine = true,
            cursorBrush = SolidColor(ColorPalette.theme),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone(value.trim()) }),
        )
        Icon(
            painter = painterResource(R.drawable.ic_check),
            contentDescription = null,
            modifier = Modifier
                .padding(start = (8 * scale).dp)
                .size((18 * scale).dp)
                .clickable { onDone(value.trim()) },
            tint = ColorPalette.theme,
        )
    }
}
