/*
 * A pill-shaped text button with a soft drop shadow, a tint shown only while pressed, and a thin
 * light stroke along its top-left edge. The outer box pads the pill. The pill box draws the
 * shadow, background and clip, and handles clicks. It shares one interaction source with the inner
 * box, so pressing tints only the inner rounded area. A canvas drawn over the pill adds the edge
 * stroke.
 */
package com.lorvoro.nook_client.ui.components

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

private val GLASS_PILL_SHAPE = RoundedCornerShape(24.dp)

private val GLASS_PILL_INNER_SHAPE = RoundedCornerShape(16.dp)

private val GLASS_PILL_BG = Color(0xFFF5F5F5)

private val GLASS_PILL_PRESSED_BG = ColorPalette.moreActionPressed29787880

private val GLASS_PILL_HIGHLIGHT = Color(0xCCFFFFFF)

@Composable
fun NookGlassPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered source survives recomposition; clickable reports presses into it, and
    // collectIsPressedAsState turns them into the pressed flag read by the inner box.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // The 18dp bottom padding sits under the pill, where the shadow, drawn 4dp lower and blurred
    // by 14dp, spreads.
    Box(
        modifier = modifier.padding(
            start = 4.dp,
            top = 0.dp,
            end = 4.dp,
            bottom = 18.dp
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // softDropShadow comes before background and clip, so its drawBehind paints beneath the
        // background and is not cut off by the clip. With indication set to null there is no
        // default ripple; press feedback comes only from the inner tint.
        Box(
            modifier = Modifier
                .height(48.dp)
                .softDropShadow()
                .background(GLASS_PILL_BG, GLASS_PILL_SHAPE)
                .clip(GLASS_PILL_SHAPE)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            // An 8dp inset inside the 48dp pill leaves 32dp of height, and the 16dp corner radius
            // is half of that, so the tinted area is itself a full pill.
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxHeight()
                    .clip(GLASS_PILL_INNER_SHAPE)
                    .background(
                        if (pressed) GLASS_PILL_PRESSED_BG else Color.Transparent,
                        GLASS_PILL_INNER_SHAPE
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = pingFangScFontFamily,
                    letterSpacing = (-0.43).sp,
                    lineHeight = 22.sp
                )
            }

            // matchParentSize sizes the canvas to the pill without changing how the pill is
            // measured, and it draws after the text, so on top of it.
            Canvas(modifier = Modifier.matchParentSize()) {
                val strokeWidth = 1.dp.toPx()
                // Insetting by half the stroke keeps the 1dp stroke inside the clipped pill
                // instead of losing half of it at the edge.
                val inset = strokeWidth / 2f
                val radius = 24.dp.toPx()
                // The arc's square starts at inset and spans (radius - inset) * 2, so its centre
                // lands at (radius, radius), the centre of the 24dp corner; at density 2 that
                // gives inset 1, radius 48, size 94, centre 1 + 47 = 48.
                val arcSize = (radius - inset) * 2f

                // From 180 degrees sweeping 90 covers the top-left quarter, ending at the top
                // point (radius, inset).
                drawArc(
                    color = GLASS_PILL_HIGHLIGHT,
                    startAngle = 180f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(arcSize, arcSize),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                )

                // Starts where the arc ends and runs to the horizontal middle, extending the
                // highlight along the left half of the top edge.
                drawLine(
                    color = GLASS_PILL_HIGHLIGHT,
                    start = Offset(radius, inset),
                    end = Offset(size.width / 2f, inset),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}

// Draws a blurred rounded rectangle behind the content, shifted down by offsetY.
private fun Modifier.softDropShadow(
    shadowColor: Color = Color.Black.copy(alpha = 0.10f),
    blurRadius: Dp = 14.dp,
    offsetY: Dp = 4.dp,
    cornerRadius: Dp = 24.dp
) = drawBehind {
    // The native canvas is used because the blur is set as a BlurMaskFilter on the framework paint
    // behind the Compose Paint.
    drawIntoCanvas { canvas ->
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        frameworkPaint.isAntiAlias = true
        frameworkPaint.maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
        frameworkPaint.color = shadowColor.toArgb()
        // Same width and height as the pill, moved down by offsetY, with corners matching the
        // pill's 24dp radius.
        canvas.drawRoundRect(
            left = 0f,
            top = offsetY.toPx(),
            right = this.size.width,
            bottom = this.size.height + offsetY.toPx(),
            radiusX = cornerRadius.toPx(),
            radiusY = cornerRadius.toPx(),
            paint = paint
        )
    }
}
