/*
 * Gives a vertical rubber-band effect: user drag left over after scrolling moves bounceOffset,
 * opposite drag shrinks it before the child scrolls, and it springs back to zero after a fling.
 * Every offset change is written with snapTo in a coroutine launched on scope.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

private class BounceConnection(
    private val bounceOffset: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        val current = bounceOffset.value
        if (current == 0f) return Offset.Zero
        val delta = available.y
        // Only drag pointing back toward zero is taken here; drag that pushes the offset further
        // out reaches the child.
        if (current > 0 && delta < 0 || current < 0 && delta > 0) {
            // Offset 40 with delta -10 gives 30; delta -50 gives 0, not -10.
            val newValue = if (kotlin.math.abs(delta) >= kotlin.math.abs(current)) 0f else current + delta
            scope.launch { bounceOffset.snapTo(newValue) }
            return Offset(0f, delta)
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        val y = available.y
        if (y == 0f) return Offset.Zero
        val current = bounceOffset.value
        val move = y * 0.35f
        // Offset 60 with 40 left over adds 14, giving 74, which is clamped to 72.
        val newBounce = (current + move).coerceIn(-72f, 72f)
        scope.launch { bounceOffset.snapTo(newBounce) }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Fling velocity is ignored and never consumed.
        if (bounceOffset.value != 0f) {
            bounceOffset.animateTo(0f, spring())
        }
        return Velocity.Zero
    }
}
