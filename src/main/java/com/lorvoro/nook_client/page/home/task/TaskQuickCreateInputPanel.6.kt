package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

// Preset chips of the task quick-create input panel: one for a custom reminder
// and one for a custom duration. Each draws a rounded, optionally bordered chip
// with an icon, an optional custom label and an arrow.

@Composable
private fun CustomReminderPresetChip(
    selected: Boolean,
    customLabel: String?,
    onClick: () -> Unit
) {
    // A null or whitespace-only label both hide the text, leaving just the bell icon and the
    // arrow.
    val customText = customLabel?.takeIf { it.isNotBlank() }
    val bg = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    // The 36.dp radius is more than half the 24.dp height, so the ends draw as full semicircles.
    // Clipping comes before background so the fill follows that shape.
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(
                if (selected) {
                    Modifier.border(
                        1.dp,
                        ColorPalette.taskQuickCreateInputAccent,
                        RoundedCornerShape(36.dp)
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged, so unselected chips get no
                    // border but keep the same size.
                    Modifier
                }
            )
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the leading icon gets a content description. The arrow is marked decorative with
        // null so it isn't announced twice.
        Icon(
            painter = painterResource(R.drawable.ic_task_meta_bell),
            contentDescription = stringResource(R.string.task_quick_create_open_reminder_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
        // Line height matches the 12.sp font size and text is limited to one line, so a long label
        // can't grow past the 24.dp row height.
        customText?.let { text ->
            Text(
                text = text,
                color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                fontSize = 12.sp,
                fontFamily = pingFangScFontFamily,
                lineHeight = 12.sp,
                maxLines = 1
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
    }
}

/**
 * Same layout and selection styling as the reminder chip. Only the icon and its description
 * differ, so keep style changes in step across both.
 */
@Composable
private fun CustomDurationPresetChip(
    selected: Boolean,
    customLabel: String?,
    onClick: () -> Unit
) {
    // A null or whitespace-only label both hide the text, leaving just the clock icon and the
    // arrow.
    val customText = customLabel?.takeIf { it.isNotBlank() }
    val bg = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(
                if (selected) {
                    Modifier.border(
                        1.dp,
                        ColorPalette.taskQuickCreateInputAccent,
                        RoundedCornerShape(36.dp)
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged, so unselected chips get no
                    // border but keep the same size.
                    Modifier
                }
            )
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_task_meta_clock),
            contentDescription = stringResource(R.string.task_quick_create_open_duration_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
        customText?.let { text ->
            Text(
                text = text,
                color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                fontSize = 12.sp,
                fontFamily = pingFangScFontFamily,
                lineHeight = 12.sp,
                maxLines = 1
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) ColorPalette.taskQuickCreateInputAccent else ColorPalette.neutral383838
        )
    }
}
