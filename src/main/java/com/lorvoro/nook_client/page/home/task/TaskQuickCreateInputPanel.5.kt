package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

// Duration and reminder preset chips: each draws a labelled, selectable chip that runs a click callback.
@Composable
private fun DurationPresetChip(
    preset: TaskQuickCreateDurationPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val label = when (preset) {
        TaskQuickCreateDurationPreset.Min10 -> stringResource(R.string.task_quick_create_duration_10m)
        TaskQuickCreateDurationPreset.Min20 -> stringResource(R.string.task_quick_create_duration_20m)
        TaskQuickCreateDurationPreset.Min30 -> stringResource(R.string.task_quick_create_duration_30m)
        TaskQuickCreateDurationPreset.None -> stringResource(R.string.task_quick_create_duration_none)
        // Custom has no label here, so its chip shows empty text.
        TaskQuickCreateDurationPreset.Custom -> ""
    }
    val bg = if (selected) ColorPalette.taskQuickCreateChipSelectedBg else ColorPalette.taskQuickCreateChipUnselectedBg
    val fg = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black
    // Remembered so the same interaction source is kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // A 36dp radius is more than half the 24dp height, so the corners are capped and the chip is a
    // full pill. Clipping before the background keeps the fill inside that rounded shape.
    val baseModifier = Modifier
        .height(24.dp)
        .clip(RoundedCornerShape(36.dp))
        .background(bg)

    // The border is added after the background, so it draws on top of the fill. It uses the same
    // shape so it follows the pill edge.
    val modifierWithBorder = if (selected) baseModifier.then(Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp)))
    else baseModifier

    // Clickable comes before the padding, so the 12dp side padding is part of the touch area. With
    // indication null there is no ripple, so the colour and border change is the only feedback.
    val modifier = modifierWithBorder
        .clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
        .padding(horizontal = 12.dp)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Line height matches font size so one line of text stays centred within the 24dp height.
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}

@Composable
private fun ReminderPresetChip(
    preset: TaskQuickCreateReminderPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val label = when (preset) {
        TaskQuickCreateReminderPreset.H07 -> stringResource(R.string.task_quick_create_reminder_7)
        TaskQuickCreateReminderPreset.H12 -> stringResource(R.string.task_quick_create_reminder_12)
        TaskQuickCreateReminderPreset.H19 -> stringResource(R.string.task_quick_create_reminder_19)
        TaskQuickCreateReminderPreset.None -> stringResource(R.string.task_quick_create_duration_none)
        TaskQuickCreateReminderPreset.Custom -> ""
    }
    val bg = if (selected) ColorPalette.taskQuickCreateChipSelectedBg else ColorPalette.taskQuickCreateChipUnselectedBg
    val fg = if (selected) ColorPalette.taskQuickCreateInputAccent else Color.Black
    val interactionSource = remember { MutableInteractionSource() }

    // Same pill layout as the duration chip: radius capped to half the height, fill clipped, and
    // side padding inside the click area.
    val baseModifier = Modifier
        .height(24.dp)
        .clip(RoundedCornerShape(36.dp))
        .background(bg)

    val modifierWithBorder = if (selected) baseModifier.then(Modifier.border(1.dp, ColorPalette.taskQuickCreateInputAccent, RoundedCornerShape(36.dp)))
    else baseModifier

    val modifier = modifierWithBorder
        .clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
        .padding(horizontal = 12.dp)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
        )
    }
}
