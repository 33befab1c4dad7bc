/*
 * Draws a pill-shaped, shadowed button with one line of text, optionally preceded by a drawable
 * icon, and calls onClick when it is tapped. The outer Box supplies the shape, shadow, fill and
 * click handling, and centers a Row that holds the content. The icon appears only when showIcon is
 * true and the id is neither null nor 0; otherwise the text sits alone in the middle. Taps show no
 * ripple and are ignored while enabled is false.
 */
package com.lorvoro.nook_client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * showIcon defaults from iconResId, so passing an id shows the icon unless the caller sets
 * showIcon to false.
 */
@Composable
fun CommonCapsuleActionButton(
    text: String,
    modifier: Modifier = Modifier,
    // 아이콘: showIcon = false 면 텍스트만 가운데 배치
    @DrawableRes iconResId: Int? = null,
    showIcon: Boolean = iconResId != null,
    iconSize: Dp = 24.dp,
    iconTextGap: Dp = 24.dp,
    // 텍스트/스타일
    textColor: Color = Color.White,
    fontSize: TextUnit = 20.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    textStyle: TextStyle = TextStyle.Default,
    // 색상/패딩
    backgroundColor: Color = ColorPalette.squareGradientBottom,
    horizontalPadding: Dp = 24.dp,
    verticalPadding: Dp = 0.dp,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A corner size of 50 percent turns each short side into a half circle at any height, which
    // gives the capsule shape.
    val shape = RoundedCornerShape(50)
    val shadowCol = ColorPalette.black_alpha12
    // Remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // Modifier order matters here: shadow comes before clip so it is drawn outside the clipped
    // area, and clip comes before background so the fill follows the capsule.
    Box(
        modifier = modifier
            .shadow(4.dp, shape, false, shadowCol, shadowCol)
            .clip(shape)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null, // ripple 제거
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Resource id 0 is never a valid drawable, so it is treated like null and is never
            // passed to painterResource.
            if (showIcon && iconResId != null && iconResId != 0) {
                Image(
                    painter = painterResource(id = iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.Fit
                )
                // size sets both width and height, so the gap also gives the row a minimum height
                // of iconTextGap.
                Spacer(Modifier.size(iconTextGap))
            }
            // The explicit color, fontSize and fontWeight win over the same fields in textStyle,
            // and text too wide for the space is cut to one line ending in an ellipsis.
            Text(
                text = text,
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = textStyle
            )
        }
    }
}
