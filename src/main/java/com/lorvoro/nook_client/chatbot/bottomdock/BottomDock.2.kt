package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.ui.theme.ColorPalette

// The guide action section: a horizontal row of tappable action chips where the selected one is highlighted.

@Composable
private fun GuideActionSection(
    actions: List<GuideAction>,
    selectedActionId: String,
    onActionClick: (GuideAction) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // An Int argument is a percentage, so 50 rounds each end into a full semicircle at any chip
    // size.
    val shape = RoundedCornerShape(50)
    val borderColor = ColorPalette.theme

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp * scale)
            .padding(horizontal = 15.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(7.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        // Every action whose id equals selectedActionId is highlighted, so duplicate ids highlight
        // together and no match highlights none. An empty list still leaves the top padding.
        actions.forEach { action ->
            val isSelected = action.id == selectedActionId

            // Order matters: the shadow comes before clip so it is drawn outside the pill, clip
            // comes before background so the fill follows the rounded shape, and clickable comes
            // before height and padding so the whole chip, padding included, takes the tap. No
            // ripple is shown.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 18.dp*scale,
                        shape = shape,
                        ambientColor = ColorPalette.black_alpha12,
                        spotColor = ColorPalette.black_alpha12,
                    )
                    .clip(shape)
                    .background(
                        color = if (isSelected) {
                            ColorPalette.themeTintBg
                        } else {
                            ColorPalette.surfaceNeutralF7
                        }
                    )
                    .then(
                        if (isSelected) {
                            // The border stays 1dp whatever the scale.
                            Modifier.border(
                                width = 1.dp,
                                color = borderColor,
                                shape = shape,
                            )
                        } else {
                            // A bare Modifier leaves the chain unchanged for unselected chips.
                            Modifier
                        }
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onActionClick(action) },
                    )
                    .height(29.dp*scale)
                    .padding(horizontal = 15.dp*scale, vertical = 4.dp*scale),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = action.label,
                    color = if (isSelected) borderColor else ColorPalette.textPrimary,
                    fontSize = 13.sp*scale,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp*scale,
                )
            }
        }
    }
}
