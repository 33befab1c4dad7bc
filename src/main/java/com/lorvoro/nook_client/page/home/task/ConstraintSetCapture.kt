/*
 * Snapshots the constraint set of a ConstraintLayout scope each time it is invoked. While either
 * state is null, the snapshot fills both start and end; otherwise it is handed to the channel for
 * whatever reads it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // The first snapshot seeds both states; later ones are queued on the channel.
        if (start.value == null || end.value == null) {
            start.value = constraintSet
            // end takes the same instance as start, so both states begin equal.
            end.value = start.value
        } else {
            // trySend does not suspend; if the channel is full or closed, this snapshot is dropped
            // without any error.
            channel.trySend(constraintSet)
        }
    }
}
