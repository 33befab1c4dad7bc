package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
private fun TodayTaskSection(
    list: List<TodayTaskItemKt>,
    loading: Boolean,
    onTaskListClick: () -> Unit,
    onTaskClick: (TodayTaskItemKt) -> Unit,
) {
    val board = stringResource(R.string.square_today_tasks_title)
    // This is resolved once outside the loop and reused by each labelled row.
    val hotText = stringResource(R.string.square_label_hot)
    val cardGradient = Brush.linearGradient(
        listOf(ColorPalette.squareGradientTop, ColorPalette.squareGradientBottom)
    )
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Card(
            Modifier
                .width(386.dp)
                .height(175.dp)
                .clickable(onClick = onTaskListClick),
            shape = RoundedCornerShape(12.dp)
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(cardGradient),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        board,
                        color = ColorPalette.squareSecondaryOnDark,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // The spinner shows only while loading with nothing to show. Rows already on
                    // hand stay visible during a reload, and an empty list that is not loading
                    // leaves only the title on the card.
                    when {
                        loading && list.isEmpty() -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    Modifier.size(24.dp),
                                    color = Color.White.copy(alpha = 0.7f),
                                    strokeWidth = 2.dp
                                )
                            }
                        }

                        list.isNotEmpty() -> {
                            Column(
                                Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // At most four rows are drawn, whatever the list size, so they fit
                                // the fixed 175dp card height.
                                list.take(4).forEachIndexed { i, t ->
                                    Row(
                                        Modifier.fillMaxWidth().clickable {
                                            onTaskClick(t)
                                        },
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Higher-ranked entries are drawn more opaque.
                                        val alpha = when (i) {
                                            // For example, ranks 1, 2 and 3 get alphas 0.9, 0.7
                                            // and 0.6, and rank 4 gets 0.5.
                                            0 -> 0.9f
                                            1 -> 0.7f
                                            2 -> 0.6f
                                            else -> 0.5f
                                        }
                                        Text(
                                            "${i + 1}",
                                            color = Color.White.copy(alpha = alpha),
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        // weight(1f) gives the description only the width left
                                        // after the rank, hot label and heat text. Long
                                        // descriptions are cut to one line with an ellipsis, so
                                        // the trailing labels are never pushed out.
                                        Text(
                                            t.description,
                                            color = Color.White.copy(alpha = alpha),
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f)
                                        )
                                        // Only the first two rows (indices 0 and 1) get the hot
                                        // label. It is tied to position in the list, not to the
                                        // heat value.
                                        if (i < 2) {
                                            Text(
                                                hotText,
                                                color = ColorPalette.squareAccentCoral,
                                                style = MaterialTheme.typography.labelSmall,
                                                modifier = Modifier.padding(end = 4.dp)
                                            )
                                        }
                                        // A missing heat still fills the template with "--", so
                                        // the row keeps the same layout.
                                        val heatValue = t.heat ?: "--"
                                        Text(
                                            stringResource(R.string.square_realm_heat_template, heatValue),
                                            color = Color.White.copy(alpha = 0.6f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FullFeedHeader() {
    Text(
        stringResource(R.string.square_feed_section_title),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
        color = ColorPalette.squareSecondaryOnDark,
        style = MaterialTheme.typography.titleSmall
    )
}
