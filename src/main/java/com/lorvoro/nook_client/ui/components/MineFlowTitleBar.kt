/*
 * Draws a one-line header with a back button at the start, a centered title and an optional
 * trailing slot at the end. Tapping the back button calls onBack, and titleColor also tints the
 * line-style back button. The two layout modes differ in what the title is centered against. In
 * Box mode it is centered on the full bar width. In Row mode it is centered in whatever width the
 * two side slots leave.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Fixed width of the back-button slot, used only in Row mode.
 */
private val MineFlowTitleBarLeadingButtonWidth = 40.dp

/**
 * Width reserved at the end when there is no trailing content.
 */
private val MineFlowTitleBarTrailingSlotWidth = 48.dp

@Composable
fun MineFlowTitleBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    verticalPadding: Dp = 8.dp,
    titleFontSize: TextUnit = 16.sp,
    titleColor: Color = ColorPalette.textPrimary,
    titleFontWeight: FontWeight = FontWeight.Medium,
    useCircleBackButton: Boolean = true,
    useBoxCenteredTitle: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // In Box mode, children are laid out independently, so the title's position does not depend on
    // the width of the back button or the trailing content.
    if (useBoxCenteredTitle) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        ) {
            if (useCircleBackButton) {
                NookCircleBackButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart),
                )
            } else {
                NookLineBackButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart),
                    iconTint = titleColor,
                )
            }
            // The title fills the whole bar width and is centered in it, so it lines up with the
            // bar's midpoint whatever sits at either side.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = titleColor,
                    fontSize = titleFontSize,
                    fontWeight = titleFontWeight,
                ),
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Trailing content takes its own width and is pinned to the end edge.
            if (trailing != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .wrapContentWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    trailing()
                }
            } else {
                Spacer(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(MineFlowTitleBarTrailingSlotWidth),
                )
            }
        }
    } else {
        // Row mode measures the fixed-width side slots first, and the title takes the width left
        // between them.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.width(MineFlowTitleBarLeadingButtonWidth),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (useCircleBackButton) {
                    NookCircleBackButton(onClick = onBack)
                } else {
                    NookLineBackButton(
                        onClick = onBack,
                        iconTint = titleColor,
                    )
                }
            }
            // With weight(1f), the title gets the leftover width and is centered within it. The
            // leading slot is 40dp and the empty trailing slot is 48dp, so the title's center sits
            // 4dp before the bar's center. For example, with 328dp inside the padding, the title
            // spans 40 to 280 and is centered at 160 rather than 164.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = titleColor,
                    fontSize = titleFontSize,
                    fontWeight = titleFontWeight,
                ),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The end slot wraps the trailing content when there is some, otherwise it keeps a
            // fixed 48dp. The title therefore shifts as the trailing content's width changes.
            Row(
                modifier = Modifier.then(
                    if (trailing != null) {
                        Modifier.wrapContentWidth()
                    } else {
                        Modifier.width(MineFlowTitleBarTrailingSlotWidth)
                    },
                ),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (trailing != null) {
                    Box(
                        modifier = Modifier.wrapContentWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        trailing()
                    }
                } else {
                    // Fills the 48dp slot so the end side keeps its reserved width when there is
                    // no trailing content.
                    Spacer(Modifier.width(MineFlowTitleBarTrailingSlotWidth))
                }
            }
        }
    }
}
