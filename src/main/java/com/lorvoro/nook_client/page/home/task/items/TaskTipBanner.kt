/*
 * Shows a single-row banner with a pending-task count and two actions. It reports taps to its
 * callbacks and holds no state of its own. The warning icon, message, action text and close icon
 * are laid out in a fixed order, and the message takes the flexible width. Whether the banner is
 * shown, and what moving or dismissing does, is decided entirely by the caller.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * Tip shown on today's list when earlier days still have unfinished tasks: the pending count, a
 * "移到今天" action and a close button (dismissed for the rest of the day).
 */
@Composable
fun TaskTipBanner(
    pendingCount: Int,
    onMoveToToday: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The background is applied before the padding, so the tinted rounded box includes the 12 dp
    // horizontal and 10 dp vertical inner space around the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorPalette.chipBackgroundFFF0DB, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_tip_warning),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The count is appended to the localized text verbatim: with pendingCount 3 the line ends
        // in " (3)", and 0 would show " (0)", because the banner does no check of its own.
        Text(
            text = stringResource(R.string.task_tip_move_to_today) + " ($pendingCount)",
            modifier = Modifier.weight(1f),
            color = ColorPalette.neutral383838,
            fontSize = 13.sp,
            fontFamily = pingFangScFontFamily,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Clicking with no indication gives no ripple; the tap goes straight to onMoveToToday, so
        // any confirmation step is up to the caller.
        Text(
            text = stringResource(R.string.task_tip_move_to_today_dialog_confirm),
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onMoveToToday,
            ),
            color = ColorPalette.theme,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = pingFangScFontFamily,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Unlike the decorative warning icon, the close icon carries a content description because
        // it is the only way to dismiss the banner.
        Icon(
            painter = painterResource(R.drawable.ic_tip_close),
            contentDescription = stringResource(R.string.task_tip_close_desc),
            tint = Color.Unspecified,
            modifier = Modifier
                .size(16.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
    }
}
