/*
 * Draws a timeline gutter for one row: a full-height 16dp column with an optional round node at
 * the top and a thin vertical line beneath it. The two spacing values above are shared constants
 * for laying out the row around the strip.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** 时间线与内容之间的间距 */
val mineTimelineToContentSpacing = 9.dp

/** 时间线行左右内边距 */
val mineTimelineRowHorizontalPadding = 16.dp

/**
 * 时间线竖线 + 节点，水平居中排列。
 */
@Composable
fun MineTimelineStrip(
    showDot: Boolean = true,
    isFirstDotAccent: Boolean = false,
    lineBottomPadding: Dp = 6.dp,
    dotTopPadding: Dp = 0.dp,
    accentDotBorderWidth: Dp = 0.dp,
    accentDotBorderColor: Color = Color.Transparent,
    modifier: Modifier = Modifier,
) {
    // The dot and line sit centered in a fixed 16dp width. Top arrangement stacks the line
    // directly under the dot, so when showDot is false the line starts at the very top.
    Column(
        modifier = modifier.width(16.dp).fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showDot) {
            // A 12dp box clipped to a 6dp corner radius is a circle. Only an accent dot gets the
            // caller's border and the theme fill, and with the default 0dp width an accent dot
            // still shows no ring.
            Box(
                modifier =
                    Modifier.padding(top = dotTopPadding)
                        .size(12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .border(
                            width = if (isFirstDotAccent) accentDotBorderWidth else 0.dp,
                            color = if (isFirstDotAccent) accentDotBorderColor else Color.Transparent,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .background(
                            if (isFirstDotAccent) ColorPalette.theme else ColorPalette.slateCBD5E1,
                        ),
            )
        }
        // Padding is applied before the background, so the bottom lineBottomPadding (6dp by
        // default) stays blank and the line stops short of the row's bottom edge.
        Box(
            modifier =
                Modifier.width(2.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .padding(bottom = lineBottomPadding)
                    .fillMaxHeight()
                    .background(Color(0xFFD8DFE7)),
        )
    }
}
