/*
 * Snapshots the layout container's current constraints when invoked: the first snapshot seeds both
 * start and end, and later ones are sent to the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class AvatarSectionConstraintSetLambda(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val currentConstraintSet = RawConstraintSet(scope.containerObject.clone())
        // Either state still empty gets the same snapshot in both, so start and end match; later
        // trySend calls don't suspend, and their result is not checked.
        if (start.value == null || end.value == null) {
            start.value = currentConstraintSet
            end.value = start.value
        } else channel.trySend(currentConstraintSet)
    }
}
