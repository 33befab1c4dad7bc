/*
 * Sets the bounce offset to next at once, without animating; snapTo also cancels any animation in
 * progress.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun bounceOnPreScroll(
    bounceOffset: Animatable<Float, AnimationVector1D>,
    next: Float,
) {
    bounceOffset.snapTo(next)
}
