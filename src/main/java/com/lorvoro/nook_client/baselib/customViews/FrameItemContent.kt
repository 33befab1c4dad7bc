/*
 * Draws one square cell of a horizontal frame strip. The class holds the frame list, and a lazy
 * row invokes it once per index. The cell shows that bitmap cropped to fill it through Glide, or a
 * faint dark placeholder when the entry is null.
 */
package com.lorvoro.nook_client.baselib.customViews

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

class FrameItemContent(
    private val items: List<Bitmap?>,
) {
    @OptIn(ExperimentalGlideComposeApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list. A null entry is drawn as the placeholder rather than
        // skipped, so the cell count matches the list size.
        val bitmap = items[index]

        // The height comes from the row and aspectRatio(1f) sets the width equal to it, so every
        // cell is square.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f),
        ) {
            if (bitmap != null) {
                GlideImage(
                    model = bitmap,
                    contentDescription = "Frame $index",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.12f))
                )
            }
        }
    }
}
