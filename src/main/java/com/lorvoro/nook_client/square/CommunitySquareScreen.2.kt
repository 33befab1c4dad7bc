package com.lorvoro.nook_client.square

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

//region LazyColumn Item 内容（由主页面 item{} 调用）

@Composable
private fun CommunitySquareScreenEntryItem(
    entryState: State<List<RealmItemKt>>,
    onHeaderClick: () -> Unit,
    onEntryClick: (RealmItemKt) -> Unit
) {
    // Reading the State here rather than in the caller means a new entry list recomposes only this
    // item.
    EntrySection(entryState.value, onHeaderClick, onEntryClick)
}

@Composable
private fun CommunitySquareScreenTodayItem(
    todayTaskState: State<List<TodayTaskItemKt>>,
    blinkEntryTodayTask: State<Boolean>,
    onTodayHeaderClick: () -> Unit,
    onTaskClick: (TodayTaskItemKt) -> Unit
) {
    // Both states are read here, so a blink toggle or a task list change recomposes only this
    // item.
    TodayTaskSection(todayTaskState.value, blinkEntryTodayTask.value, onTodayHeaderClick, onTaskClick)
}

@Composable
private fun LabPromptBanner(onClose: () -> Unit) {
    val ctaText = stringResource(R.string.square_lab_banner_cta)
    // Padding comes before height, so the card is 52dp tall and the banner takes 68dp with the 8dp
    // above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .height(52.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = ColorPalette.squareLiveTintStrong
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = ctaText,
                    modifier = Modifier.weight(1f),
                    color = ColorPalette.white_alpha60,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                Text(
                    text = "×",
                    modifier = Modifier
                        .clickable { onClose() }
                        .padding(4.dp),
                    color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
    }
}

//endregion
