/*
 * Adds a shadow by drawing a blurred rounded rectangle behind the content. The rectangle has the
 * content's size and the given colour, and is shifted down by offsetY.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.survey

import android.graphics.BlurMaskFilter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp

fun Modifier.softShadow(
    color: Color,
    offsetY: Dp,
    blurRadius: Dp,
    cornerRadius: Dp
): Modifier = this.drawBehind {
    drawContext.canvas.apply {
        val paint = Paint()
        paint.asFrameworkPaint().apply {
            maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
            this.color = color.toArgb()
        }
        // With offsetY 6dp at density 2, the rectangle spans 12px to height+12px, so the blur
        // shows mostly below the card.
        drawRoundRect(
            left = 0f,
            top = offsetY.toPx(),
            right = size.width,
            bottom = size.height + offsetY.toPx(),
            radiusX = cornerRadius.toPx(),
            radiusY = cornerRadius.toPx(),
            paint = paint
        )
    }
}
