/*
 * Draws a fixed-height dark button whose width springs between 60dp and 150dp as isStep3 changes,
 * while its content crossfades between a bold arrow glyph and a text label. Both transitions are
 * keyed off the same flag, so flipping it drives the resize and the content swap together, and
 * taps are forwarded to onClick.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.guide

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.onboarding.newflow.ui.common.noRippleClickable

/**
 * Guide flow button that morphs from a circle (steps 1-2) into a pill (step 3).
 */
@Composable
fun GuideMorphButton(
    isStep3: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A damping ratio below 1 makes the spring slightly underdamped, so the width can briefly
    // overshoot 150dp or 60dp before settling.
    val morphBtnWidth by animateDpAsState(
        targetValue = if (isStep3) 150.dp else 60.dp,
        animationSpec = spring(
            dampingRatio = 0.75f,
            stiffness = 400f,
        ),
        label = "morphBtnWidth",
    )

    // The 30dp corner radius is half the 60dp height, so at width 60dp the shape is a circle and
    // at 150dp it becomes a pill with fully rounded ends.
    Box(
        modifier = modifier
            .width(morphBtnWidth)
            .height(60.dp)
            .background(Color(0xFF1F1F1F), RoundedCornerShape(30.dp))
            .noRippleClickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The lambda uses targetStep3 rather than isStep3 so the outgoing content keeps rendering
        // its own state while it fades out.
        Crossfade(targetState = isStep3, label = "morphBtnContent") { targetStep3 ->
            if (targetStep3) {
                Text(
                    text = "시작하기",
                    color = Color.White,
                )
            } else {
                Text(
                    text = "→",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
            }
        }
    }
}
