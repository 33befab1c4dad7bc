package com.lorvoro.nook_client.noki

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
private fun NokiMenuItems(
    viewModel: NokiViewModel?,
    context: Context,
    messages: SnapshotStateList<String>,
    onShowMenuChange: (Boolean) -> Unit,
    onLastClearedAtChange: (Long) -> Unit
) {
    // Clears both the view model's chat and the local list, so the screen empties even when there
    // is no view model. It also reports the clear time in epoch milliseconds to the caller.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.noki_menu_clear_chat)) },
        onClick = {
            viewModel?.clearChat()
            messages.clear()
            onShowMenuChange(false)
            onLastClearedAtChange(System.currentTimeMillis())
        }
    )
    // The menu is closed before navigating away to the report route.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.noki_menu_report)) },
        onClick = {
            onShowMenuChange(false)
            ARouter.getInstance()
                .build("/app/report")
                .navigation(context)
        }
    )
}

// Without a view model the message is only kept in the local list.
private fun submitInput(
    viewModel: NokiViewModel?,
    messages: SnapshotStateList<String>,
    inputText: String,
    onInputTextChange: (String) -> Unit
) {
    // Surrounding whitespace is dropped before sending, so "  hi " goes out as "hi".
    val text = inputText.trim()
    // Blank or whitespace-only input sends nothing and leaves the field unchanged, so it is not
    // cleared.
    if (text.isEmpty()) return
    if (viewModel != null) {
        // On this branch the text is not added to the local list here.
        viewModel.sendMessage(text)
        onInputTextChange("")
    } else {
        messages.add(text)
        onInputTextChange("")
    }
}

@Composable
private fun TaskRecommendationSection(
    items: List<TaskRecommendationItem>,
    onRefresh: () -> Unit,
    onTaskClick: (TaskRecommendationItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.nokiSectionContainerBackground, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.noki_section_task_recommend),
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // The click target wraps both the icon and the label, so tapping either one refreshes.
            Row(
                modifier = Modifier.clickable(onClick = onRefresh),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_refresh),
                    contentDescription = stringResource(R.string.noki_action_refresh),
                    modifier = Modifier.size(18.dp),
                    tint = ColorPalette.white_alpha60
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.noki_action_refresh),
                    color = ColorPalette.white_alpha60,
                    fontSize = 14.sp
                )
            }
        }

        // Each card has its own 12dp top padding, which also spaces the first card from the
        // header. An empty list shows only the header row.
        for (item in items) {
            TaskRecommendationCard(
                item = item,
                onClick = { onTaskClick(item) },
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}
