/*
 * Handles drags on the left trim handle. Each horizontal drag step moves the shared left offset,
 * which is kept between zero and one handle width left of the right handle, so the handles never
 * overlap.
 */
package com.lorvoro.nook_client.baselib.customViews

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LeftHandleDragHandler(
    private val handleWidthPx: Float,
    private val leftHandleOffsetPx: MutableState<Float>,
    private val rightHandleOffsetPx: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            leftHandleOffsetPx.value =
                (leftHandleOffsetPx.value + dragAmount.x)
                    .coerceIn(0f, rightHandleOffsetPx.value - handleWidthPx)
        }
    }
}
