/*
 * Shows a floating action menu for one chat message after a long press, placed just above the
 * press point. One list of entries, chosen from the message role and the showRegenerate flag,
 * drives both the height estimate used for positioning and the rows that are drawn. Tapping a row
 * passes the message to the matching callback and then closes the menu through onDismiss. All
 * sizes are multiplied by the screen scale from LocalScreenScale.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
fun MessageLongPressMenu(
    message: ChatMessage,
    onDismiss: () -> Unit,
    onSelect: (ChatMessage) -> Unit,
    onCopy: (ChatMessage) -> Unit,
    onRegenerate: (ChatMessage) -> Unit,
    onReport: (ChatMessage) -> Unit,
    onFavorite: (String) -> Unit = {},
    pressOffset: IntOffset = IntOffset.Zero, // 눌린 지점, 팝업 offset 위치 지정용
    showRegenerate: Boolean = false
) {
    // Select, Copy and Favorite are always present, Regenerate only when the caller asks for it,
    // and Report only for assistant messages, so the menu has three to five rows in this order.
    val items = buildList {
        add(LongPressMenuItem.Select)
        add(LongPressMenuItem.Copy)
        add(LongPressMenuItem.Favorite)
        if (showRegenerate) add(LongPressMenuItem.Regenerate)
        if (message.role == MessageRole.Assistant) add(LongPressMenuItem.Report)
    }

    val density = LocalDensity.current
    val screenScale = LocalScreenScale.current
    // 한 item 높이 — 아이콘 16 + 7 + 7
    val itemHeight = 30.dp * screenScale
    val verticalPadding = 10.dp * screenScale
    // The height is computed from the row count rather than measured, so it is known before
    // layout; with four rows at scale 1 it is 30*4 + 10*2 = 140dp, then converted to pixels with
    // the current density.
    val menuHeight = with(density) { (itemHeight * items.size + verticalPadding * 2).roundToPx() }
    val gapPx = with(density) { (12.dp * screenScale).roundToPx() }
    // Moving up by the menu height plus the gap puts the menu's bottom edge a scaled 12dp above
    // the press point; at density 1 and scale 1, a press at y=800px with a 140px menu gives a
    // popup top of 800-140-12 = 648px.
    val offset = IntOffset(pressOffset.x, pressOffset.y - menuHeight - gapPx)

    Popup(
        alignment = Alignment.TopStart,
        offset = offset,
        onDismissRequest = onDismiss,
        // 메뉴 밖 터치 또는 back 시 dismiss
        properties = PopupProperties(focusable = true)
    ) {
        // The shadow, border and clip share one 34dp corner shape, and clip comes before
        // background so the fill follows the rounded outline.
        Column(
            modifier = Modifier
                .shadow(
                    elevation = 20.dp,
                    shape = RoundedCornerShape(34.dp * screenScale),
                    ambientColor = ColorPalette.black_alpha12,
                    spotColor = ColorPalette.black_alpha12
                )
                .border(
                    width = 1.dp * screenScale,
                    brush = Brush.sweepGradient(*ColorPalette.chatGlassGradientStops.toTypedArray()),
                    shape = RoundedCornerShape(34.dp * screenScale)
                )
                .clip(RoundedCornerShape(34.dp * screenScale))
                .background(ColorPalette.inputPopupFieldBackground)
                .width(192.dp * screenScale)
                .padding(horizontal = 16.dp * screenScale, vertical = 10.dp * screenScale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label string is loaded once per row and used both as the visible text and as the
            // icon's content description.
            items.forEach { item ->
                val label = stringResource(item.labelRes)
                // Clipping before clickable keeps the press ripple inside the rounded row, and
                // padding after clickable makes the padded area tappable too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(26.dp * screenScale))
                        .clickable {
                            when (item) {
                                LongPressMenuItem.Select -> onSelect(message)
                                LongPressMenuItem.Copy -> onCopy(message)
                                // Favorite receives only the message text, while the other actions
                                // get the whole message; its default callback does nothing.
                                LongPressMenuItem.Favorite -> onFavorite(message.text)
                                LongPressMenuItem.Regenerate -> onRegenerate(message)
                                LongPressMenuItem.Report -> onReport(message)
                            }
                            // Dismissal runs after every action, so callbacks don't need to close
                            // the menu themselves.
                            onDismiss()
                        }
                        .padding(horizontal = 16.dp * screenScale, vertical = 7.dp * screenScale),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(item.iconRes),
                        contentDescription = label,
                        modifier = Modifier.size(16.dp * screenScale),
                        tint = ColorPalette.textPrimary
                    )
                    Spacer(modifier = Modifier.width(8.dp * screenScale))
                    Text(
                        text = label,
                        color = ColorPalette.textPrimary,
                        fontSize = 16.sp * screenScale
                    )
                }
            }
        }
    }
}
