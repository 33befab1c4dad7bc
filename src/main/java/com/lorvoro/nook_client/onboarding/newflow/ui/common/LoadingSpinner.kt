/*
 * Shows a drawable that spins without stopping, as a busy indicator. An infinite transition moves
 * an angle from 0 to 360 degrees over durationMillis with linear easing, starting again at 0 each
 * cycle. The image applies that angle as its Z rotation.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R

/**
 * Endlessly rotating loading spinner image.
 * spinnerRes picks the drawable that is rotated.
 */
@Composable
fun LoadingSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
    spinnerRes: Int = R.drawable.loading_spinner_gray,
    durationMillis: Int = 1000
) {
    val transition = rememberInfiniteTransition(label = "loadingSpinner")
    // Linear easing with Restart gives a steady turn: at the default 1000 ms the image turns 90
    // degrees every 250 ms. The jump from 360 back to 0 doesn't show, because both angles look the
    // same.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "angle"
    )

    val painter: Painter = painterResource(id = spinnerRes)

    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .graphicsLayer { rotationZ = angle }
    )
}
