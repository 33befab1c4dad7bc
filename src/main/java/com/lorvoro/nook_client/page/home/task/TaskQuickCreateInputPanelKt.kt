package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/** 底栏左侧日期/标签摘要（24dp·圆角 14·12.sp·Normal） */
@Composable
private fun QuickCreateSelectedDateSummary(
    label: String,
    /** 为 true 时显示摘要底色，否则底色透明 */
    selectedInBottomBar: Boolean,
    onClick: () -> Unit,
) {
    // Indication is null, so the chip shows no ripple; its background reflects only
    // selectedInBottomBar, not presses.
    val chipInteraction = remember { MutableInteractionSource() }
    Row(
        modifier =
        Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selectedInBottomBar) ColorPalette.taskQuickCreateSummaryChipBg else Color.Transparent)
            .clickable(
                interactionSource = chipInteraction,
                indication = null,
                onClick = onClick,
            ).padding(horizontal = 8.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text carries the meaning for accessibility.
        Icon(
            painter = painterResource(R.drawable.ic_calendar),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ColorPalette.neutral383838,
        )
        Text(
            text = label,
            color = ColorPalette.neutral383838,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 12.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun ToolbarClockToggleButton(
    selected: Boolean,
    summaryText: String?,
    onClick: () -> Unit,
    contentDescription: String?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so this press state follows
    // touches on the button and feeds the background choice.
    val pressed by interactionSource.collectIsPressedAsState()
    // 底色由选中与按下状态共同决定
    val bg =
        when {
            // Unselected and released stays transparent; pressing an unselected button shows the
            // unselected chip colour at 45% alpha.
            !selected && !pressed -> Color.Transparent
            !selected && pressed -> ColorPalette.taskQuickCreateChipUnselectedBg.copy(alpha = 0.45f)
            // A pressed selected button switches to the full unselected colour, so a press is
            // visible even when the button is already filled.
            selected && pressed -> ColorPalette.taskQuickCreateChipUnselectedBg
            else -> ColorPalette.taskQuickCreateSummaryChipBg
        }
    // Icon and text share one tint in every selected and pressed state.
    val iconTint = ColorPalette.neutral383838
    Box(
        modifier =
        Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = ColorPalette.taskQuickCreateInputAccent.copy(alpha = 0.22f)),
                onClick = onClick,
            ).padding(horizontal = 8.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_task_meta_clock),
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
            // A null, empty or whitespace-only summary shows the icon alone; inside this branch
            // summaryText is smart-cast to non-null.
            if (!summaryText.isNullOrBlank()) {
                Text(
                    text = summaryText,
                    color = iconTint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
