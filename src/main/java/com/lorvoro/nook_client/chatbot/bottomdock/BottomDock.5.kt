package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Shows a stop button while Generating and a send button otherwise. onSend fires only when canSend
 * is true, and the tap shows no ripple.
 */
@Composable
private fun SendOrStopButton(
    state: ComposerState,
    canSend: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    scale: Float,
) {
    // Every dimension scales with scale. At 1.5 the button is 51dp and the send icon is 21dp.
    val size = 34.dp * scale

    if (state == ComposerState.Generating) {
        // Theme-colored circle with a white square stop mark.
        IconButton(
            onClick = onStop,
            modifier = Modifier.size(size),
        ) {
            // Sized to match the IconButton so the theme circle fills its whole tap area.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(ColorPalette.theme),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp * scale)
                        .clip(RoundedCornerShape(2.dp * scale))
                        .background(Color.White)
                )
            }
        }
        // Without this return the send button below would also be composed next to the stop button
        // while generating.
        return
    }

    // Send button: theme-colored when canSend, otherwise dimmed.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp * scale,
                shape = CircleShape,
                ambientColor = ColorPalette.black_alpha12,
                spotColor = ColorPalette.black_alpha12,
            )
            .clip(CircleShape)
            .background(
                if (canSend) ColorPalette.theme
                else ColorPalette.iconInactive
            )
            .clickable(
                enabled = canSend,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = { onSend() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_send),
            contentDescription = "Send",
            tint = Color.White,
            modifier = Modifier.size(14.dp * scale),
        )
    }
}
