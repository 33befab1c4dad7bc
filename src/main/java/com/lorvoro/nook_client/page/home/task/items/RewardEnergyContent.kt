/*
 * Draws a small reward label: a 12dp icon and 12sp text in a row, 4dp apart and centred
 * vertically. The type string picks one of two icon and colour sets. An optional tint overrides
 * the colour of both the icon and the text.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun RewardEnergyContent(
    text: String,
    modifier: Modifier = Modifier,
    type: String? = null,
    tint: Color? = null
) {
    // Only the exact string "grow_social" selects the alternate set; null or any other value falls
    // back to the reward-energy icon and green colours.
    val isGrowSocial = type == "grow_social"
    val imageVector = if (isGrowSocial) R.drawable.icon_grow_social else R.drawable.icon_reward_energy
    val defaultTint = if (isGrowSocial) ColorPalette.accentBlueBright3B82 else ColorPalette.emerald059669
    val textColor = if (isGrowSocial) ColorPalette.primaryBlue else ColorPalette.planRewardGreen

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = imageVector),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = tint ?: defaultTint
        )
        Text(
            text = text,
            color = tint ?: textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 12.sp
        )
    }
}
