package com.lorvoro.nook_client.noki

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Task recommendation card: a description and an energy label on the left,
// an action button on the right.
@Composable
private fun TaskRecommendationCard(
    item: TaskRecommendationItem,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.nokiCardBackground, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives this column only the width left after the spacer and the button, so a
        // long description wraps or ellipsizes instead of pushing the button off the card.
        Column(modifier = Modifier.weight(1f)) {
            // Two lines at 22sp cap this text near 44sp tall, with an ellipsis at the cut.
            Text(
                item.description,
                color = ColorPalette.textPrimary,
                overflow = TextOverflow.Ellipsis,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = 2
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "\u26a1\ufe0f ${item.energyLabel}",
                color = ColorPalette.white_alpha80,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.width(12.dp))
        // Clickable comes after background and before padding, so the whole padded, coloured box
        // takes the tap, and heightIn keeps it at least 36dp tall even for short labels.
        Box(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .background(ColorPalette.nokiSectionContainerBackground, RoundedCornerShape(8.dp))
                .clickable(onClick = onActionClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                item.actionButtonText,
                color = ColorPalette.textPrimary,
                fontSize = 14.sp
            )
        }
    }
}
