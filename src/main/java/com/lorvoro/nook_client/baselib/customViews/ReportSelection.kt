/*
 * Converts the two handle offsets into start and end milliseconds for the callback.
 */
package com.lorvoro.nook_client.baselib.customViews

import androidx.compose.runtime.MutableState

fun reportSelection(
    itemWidthPx: Float,
    frameExtractor: VideoFrameView.VideoFrameExtractor,
    handleWidthPx: Float,
    onSelectionChanged: (Long, Long) -> Unit,
    leftHandleOffsetPx: MutableState<Float>,
    rightHandleOffsetPx: MutableState<Float>,
) {
    // A zero item width or interval gives no usable scale, so 0..0 is reported.
    if (!(itemWidthPx > 0f && frameExtractor.intervalMillis > 0)) {
        onSelectionChanged(0L, 0L)
        return
    }

    // Each frame item spans one extraction interval, so pixels map linearly to milliseconds.
    val msPerPx = frameExtractor.intervalMillis.toDouble() / itemWidthPx
    val startMillis = (leftHandleOffsetPx.value * msPerPx).toLong()
    // The end uses the right handle's outer edge. For example, 1000 ms per 100 px item gives 10 ms
    // per px, so a right offset of 200 with a handle width of 20 gives 2200 ms.
    val endMillis = ((rightHandleOffsetPx.value + handleWidthPx) * msPerPx).toLong()

    onSelectionChanged(startMillis, endMillis)
}
