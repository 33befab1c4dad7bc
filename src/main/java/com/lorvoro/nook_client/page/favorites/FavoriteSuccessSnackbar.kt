/*
 * Draws a full-width, pill-shaped black bar with a centred success message and a grey tappable
 * action label at its right end. Tapping the label first calls onDismiss and then onViewClick, so
 * the caller's dismiss logic runs before its navigation. The bar's height comes from the shared
 * FavoriteSuccessToastHeight value. The composable keeps no state of its own beyond a remembered
 * interaction source and the combined click lambda.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * The bar below uses this as its fixed height, and because it is public, other code can reserve
 * the same vertical space.
 */
val FavoriteSuccessToastHeight = 54.dp

@Composable
fun FavoriteSuccessSnackbar(
    onViewClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // The line height equals the font size and font padding is turned off, so a single line takes
    // only its glyph height and stays vertically centred in the bar.
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    
    // This matches the message's metrics so both texts share a baseline; only the grey colour sets
    // the action apart.
    val buttonTextStyle = TextStyle(
        color = ColorPalette.neutralA7A7A7,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )

    val containerColor = Color.Black
    val containerShadowColor = Color.Black.copy(alpha = 0.2f)

    // The shadow is applied before the clip so it is drawn outside the clipped area.
    // RoundedCornerShape(50) means 50 percent corners, so with a height of 54dp each end is a
    // semicircle with a radius of 27dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(FavoriteSuccessToastHeight)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(50),
                ambientColor = containerShadowColor,
                spotColor = containerShadowColor
            )
            .clip(RoundedCornerShape(50))
            .background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.chatbot_favorite_success),
                style = textStyle
            )
            
            // The weighted spacer takes all remaining width, which pushes the action label to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            
            // Both values are remembered so recompositions reuse them. The click lambda is rebuilt
            // only when either callback changes.
            val interactionSource = remember { MutableInteractionSource() }
            // Dismiss the snackbar before navigating to the favorites view
            val handleViewClick = remember(onViewClick, onDismiss) {
                {
                    onDismiss()
                    onViewClick()
                }
            }
            
            // Passing a null indication removes the ripple, so a tap gives no visual feedback.
            Text(
                text = stringResource(R.string.chatbot_action_view_short),
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = handleViewClick
                ),
                style = buttonTextStyle
            )
        }
    }
}
