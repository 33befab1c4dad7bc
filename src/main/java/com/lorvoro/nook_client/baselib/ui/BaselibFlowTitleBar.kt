/*
 * Draws a top bar for flow screens as a Compose composable. A full-width column paints the
 * background and keeps its content below the status bar. Inside, one row holds three parts: a
 * fixed-width left slot with a circular back button, a single-line title that takes the remaining
 * width, and an empty spacer of the same width on the right. Because the two sides match, the
 * title is centred across the whole bar. The back button draws its own soft drop shadow and passes
 * taps straight to the caller's onBack.
 */
package com.lorvoro.nook_client.baselib.ui

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.baselib.R

private val CircleButtonSize = 40.dp
/**
 * The slot is wider than the 40dp button. Both the left slot and the right spacer use this width;
 * if only one changes, the title drifts off centre.
 */
private val TitleBarSideSlot = 48.dp
private val TitleBarTitleColor = Color(0xFF424242)
private val CircleButtonShadowOffsetY = 6.dp
private val CircleButtonShadowBlur = 12.dp
private val CircleButtonShadowColor = Color(0x33E3A99A)

/** 在内容下方绘制向下偏移的模糊圆角阴影。 */
private fun Modifier.baselibCircleSoftShadow(
    color: Color,
    offsetY: Dp,
    blurRadius: Dp,
): Modifier =
    drawBehind {
        val canvas = drawContext.canvas
        // A new Paint is made on every draw pass. asFrameworkPaint gives access to the Android
        // Paint, because the Compose Paint has no way to set a BlurMaskFilter.
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        // The blur radius is turned into pixels using the current density. NORMAL blurs both
        // inside and outside the shape's edge.
        frameworkPaint.maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
        frameworkPaint.color = color.toArgb()
        // The shape spans the full width and is pushed down by offsetY. Its corner radii are half
        // the width and height, so a square box gives a circle. For a 40dp box with a 6dp offset,
        // the shadow covers y 6dp to 46dp, showing 6dp below the button plus the blur.
        canvas.drawRoundRect(
            0f,
            offsetY.toPx(),
            size.width,
            size.height + offsetY.toPx(),
            size.width / 2f,
            size.height / 2f,
            paint,
        )
    }

@Composable
private fun BaselibCircleBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // size comes before the shadow, so the shadow is measured at 40dp. indication = null turns off
    // the ripple. The remembered interaction source survives recomposition.
    Box(
        modifier =
            modifier
                .size(CircleButtonSize)
                .baselibCircleSoftShadow(
                    CircleButtonShadowColor,
                    CircleButtonShadowOffsetY,
                    CircleButtonShadowBlur,
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Color.Unspecified leaves the drawable's own colours untouched.
        Icon(
            painter = painterResource(R.drawable.baselib_icon_back_circle),
            contentDescription = stringResource(R.string.baselib_cd_back),
            modifier = Modifier.size(CircleButtonSize),
            tint = Color.Unspecified,
        )
    }
}

/** 流程页顶栏：左侧圆形返回键，标题居中。 */
@Composable
fun BaselibFlowTitleBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    verticalPadding: Dp = 8.dp,
    backgroundColor: Color = Color(0xFFF3F3F1),
) {
    // background is applied before the insets padding, so the colour also fills the area behind
    // the status bar.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Row(
                modifier = Modifier.width(TitleBarSideSlot),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BaselibCircleBackButton(onClick = onBack)
            }
            // weight(1f) takes the width left after both 48dp sides. A long title stays on one
            // line and is cut off with an ellipsis.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = TitleBarTitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // This spacer mirrors the left slot so the title stays centred.
            Spacer(modifier = Modifier.width(TitleBarSideSlot))
        }
    }
}
