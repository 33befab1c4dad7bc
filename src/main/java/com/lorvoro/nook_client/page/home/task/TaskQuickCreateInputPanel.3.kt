package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

// A chip that shows a bell icon and an optional summary text; its background follows
// the selected and pressed state.
@Composable
private fun ToolbarBellToggleButton(
    selected: Boolean,
    summaryText: String?,
    onClick: () -> Unit,
    contentDescription: String?,
) {
    // Remembered so the same source reaches clickable across recompositions; a fresh one would
    // drop the pressed state mid-tap.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()
    val bg = when {
        // A selected chip swaps to the unselected background while pressed, so pressing still
        // gives visible feedback against its filled state.
        selected -> if (pressed.value) ColorPalette.taskQuickCreateChipUnselectedBg else ColorPalette.taskQuickCreateSummaryChipBg
        // An unselected chip shows a faint background only while pressed and is transparent
        // otherwise.
        pressed.value -> ColorPalette.taskQuickCreateChipUnselectedBg.copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    val bellColor = ColorPalette.neutral383838
    Box(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = true, color = ColorPalette.taskQuickCreateInputAccent.copy(alpha = 0.22f)),
                onClick = onClick,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_task_meta_bell),
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = bellColor,
            )
            // A null, empty or whitespace-only summary hides the text, leaving the chip as the
            // bell icon alone.
            if (!summaryText.isNullOrBlank()) {
                // Line height equal to the font size and a single line keep the text inside the
                // fixed 24.dp chip height.
                Text(
                    text = summaryText,
                    color = bellColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
