package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Lays out up to three feed images in a row or grid, depending on how many URLs are given;
// any further images are shown as a "+N" label on the last cell.
@Composable
private fun FeedMediaImages(
    urls: List<String>,
    imageHeight: Dp,
    contentWidthDp: Dp
) {
    // The else branch also takes an empty list, where urls[0] throws, so callers must pass at
    // least one URL.
    val gap = 4.dp
    // Two columns plus one gap fill the width exactly: 300dp gives 148dp + 4dp + 148dp.
    val halfW = (contentWidthDp - gap) / 2f
    when {
        urls.size == 1 -> {
            AsyncImage(
                model = urls[0],
                contentDescription = null,
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
        }

        // weight(1f) on both images splits the width left after the gap equally, the same split as
        // halfW.
        urls.size == 2 -> {
            Row(
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                AsyncImage(
                    model = urls[0],
                    contentDescription = null,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                AsyncImage(
                    model = urls[1],
                    contentDescription = null,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }

        else -> {
            // Two stacked cells plus one gap fill the row height: 200dp gives 98dp + 4dp + 98dp.
            val cellH = (imageHeight - gap) / 2f
            Row(
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                AsyncImage(
                    model = urls[0],
                    contentDescription = null,
                    modifier = Modifier
                        .width(halfW)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .width(halfW)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.Start
                ) {
                    AsyncImage(
                        model = urls.getOrNull(1) ?: urls[0],
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellH)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // The clip sits on the Box rather than the image so the "+N" label is also cut
                    // to the rounded corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellH)
                            .clip(RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = urls.getOrNull(2) ?: urls[0],
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // Only the first three URLs are drawn; 5 URLs show the label "+2".
                        if (urls.size > 3) {
                            // The outer padding insets the scrim 10dp from the corner, and the
                            // inner padding keeps 2dp of scrim around the text; swapping their
                            // order changes which area the background covers.
                            Text(
                                text = "+${urls.size - 3}",
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(10.dp)
                                    .background(
                                        color = ColorPalette.squareLabelScrim,
                                        shape = RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 2.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
