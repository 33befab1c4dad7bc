/*
 * Draws a row of total rounded segments and highlights the one whose index equals current. Each
 * segment changes color over 120ms, then widens or narrows over 240ms after a 120ms delay, so the
 * color settles before the width moves. If current falls outside 0 until total, no segment is
 * active and every segment stays 30dp and inactive-colored.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.guide

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun GuideProgressBar(
    current: Int,
    total: Int = 3,
    activeColor: Color = Color(0xFF1F1F1F),
    inactiveColor: Color = Color(0xFFD9D9D9),
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Spacers go only between segments, so the default total of 3 gives 3 segments and 2 gaps,
        // and a total of 0 or less draws nothing.
        repeat(total) { index ->
            if (index > 0) {
                Spacer(modifier = Modifier.width(16.dp))
            }

            // Each index gets its own animation state because these calls run inside repeat in a
            // stable order, and the index in the label tells the segments apart.
            val color by animateColorAsState(
                targetValue = if (index == current) activeColor else inactiveColor,
                animationSpec = tween(durationMillis = 120),
                label = "guideSegmentColor$index",
            )

            // The 120ms delay equals the color tween's duration. At rest with total 3, the row is
            // 60 + 30 + 30 + 2×16 = 152dp wide.
            val width by animateDpAsState(
                targetValue = if (index == current) 60.dp else 30.dp,
                animationSpec = tween(durationMillis = 240, delayMillis = 120),
                label = "guideSegmentWidth$index",
            )

            // The 3dp corner radius is half the 6dp height, which fully rounds both ends at any
            // width.
            Box(
                modifier = Modifier
                    .width(width)
                    .height(6.dp)
                    .background(color, RoundedCornerShape(3.dp)),
            )
        }
    }
}
