package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

// Two composable date-preset chips: one for fixed presets such as today or
// tomorrow, and one for a custom date label.
@Composable
private fun DatePresetChip(
    preset: TaskQuickCreateDatePreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Custom has no fixed text and renders an empty label here; CustomDatePresetChip shows a
    // caller-supplied label instead.
    val label: String = when (preset) {
        TaskQuickCreateDatePreset.Today -> stringResource(R.string.task_quick_create_date_today)
        TaskQuickCreateDatePreset.Tomorrow -> stringResource(R.string.task_quick_create_date_tomorrow)
        TaskQuickCreateDatePreset.DayAfterTomorrow -> stringResource(R.string.task_quick_create_date_day_after)
        TaskQuickCreateDatePreset.NextMonday -> stringResource(R.string.task_quick_create_date_next_monday)
        TaskQuickCreateDatePreset.Custom -> ""
    }

    val backgroundColor = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }

    val textColor = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black

    // 36dp exceeds half the 24dp height, so the corners are capped at 12dp and both ends are fully
    // round.
    val shape = RoundedCornerShape(36.dp)
    // Clip comes before background so the fill follows the rounded shape. Padding comes after
    // clickable, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .height(24.dp)
            .clip(shape)
            .background(backgroundColor)
            .then(if (selected) Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, shape) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A line height equal to the 12sp font size keeps the text centred in the fixed 24dp
        // height.
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}

@Composable
private fun CustomDatePresetChip(
    selected: Boolean,
    customDateLabel: String?,
    onClick: () -> Unit,
) {
    val backgroundColor = if (selected) {
        ColorPalette.taskQuickCreateChipSelectedBg
    } else {
        ColorPalette.taskQuickCreateChipUnselectedBg
    }
    // The border uses the same 36dp shape as the clip, so the outline matches the rounded edge.
    val borderModifier = if (selected) {
        Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp))
    } else {
        Modifier
    }

    // Setting indication to null removes the press ripple; the selected colours and border are the
    // only feedback.
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(36.dp))
            .then(borderModifier)
            .background(backgroundColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons share the selected tint with the text so the whole chip changes colour
        // together.
        Icon(
            painter = painterResource(R.drawable.ic_calendar),
            contentDescription = stringResource(R.string.task_quick_create_open_date_picker),
            modifier = Modifier.size(16.dp),
            tint = if (selected) {
                ColorPalette.taskQuickCreateInputAccent
            } else {
                ColorPalette.neutral383838
            },
        )
        // A null or blank label drops the text, leaving only the calendar and arrow icons.
        customDateLabel
            ?.takeIf { it.isNotBlank() }
            ?.let {
                Text(
                    text = it,
                    color = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black,
                    fontSize = 12.sp,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        // The arrow has a null content description because the calendar icon already describes the
        // action.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (selected) {
                ColorPalette.taskQuickCreateInputAccent
            } else {
                ColorPalette.neutral383838
            },
        )
    }
}
