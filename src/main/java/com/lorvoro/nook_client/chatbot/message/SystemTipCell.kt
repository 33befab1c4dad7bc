/*
 * Draws a centred tip line for a system message and, only when the caller passes a context reply,
 * a row of action icons beneath it. Each icon hands that context reply to the matching callback,
 * never the tip message itself, so the host acts on the reply the tip refers to. Favorite is the
 * exception and gets only the reply's text. Every size is multiplied by the screen scale from
 * LocalScreenScale.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * A centred grey system line, such as the "stopped" tip. When [contextMessage] is given (the
 * latest stop tip of the live round), copy, favorite and regenerate actions for that reply are
 * shown under the tip.
 */
@Composable
fun SystemTipCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onRegenerate: (ChatMessage) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    contextMessage: ChatMessage? = null,
) {
    // Every dp and sp below is a base value times this factor; with a scale of 1.2, the 16 dp side
    // padding becomes 19.2 dp and the 12 sp tip text becomes 14.4 sp.
    val scale = LocalScreenScale.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message.text,
            modifier = Modifier.fillMaxWidth(),
            color = ColorPalette.neutral999,
            fontSize = (12 * scale).sp,
            textAlign = TextAlign.Center,
        )
        // Without a context message the cell is only the tip text. With one, the icon row is added
        // 8 scaled dp below the tip, and its icons are spaced 16 scaled dp apart.
        if (contextMessage != null) {
            Row(
                modifier = Modifier.padding(top = (8 * scale).dp),
                horizontalArrangement = Arrangement.spacedBy((16 * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Copy and favorite need reply text. A reply whose text is blank or whitespace,
                // such as one stopped before any text arrived, shows only the regenerate and
                // report icons.
                if (contextMessage.text.isNotBlank()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_copy),
                        contentDescription = stringResource(R.string.chat_action_copy),
                        modifier = Modifier
                            .size((18 * scale).dp)
                            .clickable { onCopyText(contextMessage) },
                        tint = ColorPalette.textAuxiliary,
                    )
                    // Favorite passes the reply's text as a String. The other three actions pass
                    // the whole ChatMessage.
                    Icon(
                        painter = painterResource(R.drawable.ic_favorites_outline),
                        contentDescription = stringResource(R.string.task_detail_favorite),
                        modifier = Modifier
                            .size((18 * scale).dp)
                            .clickable { onFavorite(contextMessage.text) },
                        tint = ColorPalette.textAuxiliary,
                    )
                }
                // Regenerate and report stay visible whatever the reply text holds.
                Icon(
                    painter = painterResource(R.drawable.ic_regenerate),
                    contentDescription = stringResource(R.string.chat_long_press_regenerate),
                    modifier = Modifier
                        .size((18 * scale).dp)
                        .clickable { onRegenerate(contextMessage) },
                    tint = ColorPalette.textAuxiliary,
                )
                Icon(
                    painter = painterResource(R.drawable.ic_report),
                    contentDescription = stringResource(R.string.chat_long_press_report),
                    modifier = Modifier
                        .size((18 * scale).dp)
                        .clickable { onReport(contextMessage) },
                    tint = ColorPalette.textAuxiliary,
                )
            }
        }
    }
}
