/*
 * Renders a card for a plan completed yesterday: the plan's phase title, a fixed description and a
 * centred pill button that calls onOpen when tapped. One optional long-press handler is wired in
 * two places: the card body listens through pointerInput tap detection, and the button passes it
 * to combinedClickable as onLongClick. Without a handler, the card ignores long presses and the
 * button only takes clicks.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.task.YesterdayCompletedPlan
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun YesterdayCompletedCardItem(
    plan: YesterdayCompletedPlan,
    onOpen: () -> Unit,
    onCardLongPress: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: background comes before padding, so the rounded white backdrop
    // covers the whole card and the 24.dp inset only moves the content inward.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                // Long press on the card is only detected when a handler is given
                if (onCardLongPress != null) {
                    // Using the handler as the pointerInput key restarts gesture detection when a
                    // different lambda is passed, so an old handler is not kept.
                    Modifier.pointerInput(onCardLongPress) {
                        detectTapGestures(onLongPress = { onCardLongPress() })
                    }
                } else {
                    Modifier
                },
            )
            .background(ColorPalette.white_alpha74, RoundedCornerShape(28.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is limited to one line and cut with an ellipsis, so a long phase title cannot
        // make the card taller.
        Text(
            text = plan.phaseTitle,
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = pingFangScFontFamily,
            lineHeight = 22.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Text(
            text = stringResource(R.string.task_yesterday_completed_desc),
            modifier = Modifier.padding(top = 8.dp),
            color = ColorPalette.planSubtitle,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 14.sp,
        )

        // The interaction source is remembered so it persists across recompositions; because the
        // button sets indication to null, pressing it shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }

        // The 22.dp corner radius is half the 44.dp height, which gives the button fully round
        // ends. Clipping before the background keeps the blue fill inside that shape.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 16.dp)
                .width(154.dp)
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(ColorPalette.chatRoundTagButtonBlue)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onOpen,
                    onLongClick = onCardLongPress,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The line height equals the 14.sp font size, so the label adds no extra vertical
            // space inside the centred box.
            Text(
                text = stringResource(R.string.task_yesterday_completed_btn_open),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
                lineHeight = 14.sp,
            )
        }
    }
}
