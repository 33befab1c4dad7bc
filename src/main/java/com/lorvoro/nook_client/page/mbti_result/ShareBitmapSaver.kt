/*
 * Captures the layer and forwards the bitmap only when capture returns non-null.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.graphics.Bitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

suspend fun saveShareBitmap(
    graphicsLayer: GraphicsLayer,
    onSaveBitmap: (Bitmap) -> Unit
) {
    captureBitmap(graphicsLayer)?.let(onSaveBitmap)
}
