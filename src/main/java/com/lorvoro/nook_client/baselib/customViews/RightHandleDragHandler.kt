/*
 * Handles drags on the right trim handle and writes into the same offset states that the left
 * handle and reportSelection read.
 */
package com.lorvoro.nook_client.baselib.customViews

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class RightHandleDragHandler(
    private val handleWidthPx: Float,
    private val totalContentWidthPx: Float,
    private val rightHandleOffsetPx: MutableState<Float>,
    private val leftHandleOffsetPx: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            // The offset is kept between one handle width past the left handle and one handle
            // width before the content end. If those bounds cross, coerceIn gets an empty range
            // and throws.
            rightHandleOffsetPx.value =
                (rightHandleOffsetPx.value + dragAmount.x)
                    .coerceIn(
                        leftHandleOffsetPx.value + handleWidthPx,
                        totalContentWidthPx - handleWidthPx,
                    )
        }
    }
}
