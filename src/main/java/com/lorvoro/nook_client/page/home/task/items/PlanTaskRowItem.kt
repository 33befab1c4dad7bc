/*
 * Renders one task row of a plan list from a PlanTaskItem and hands every tap to the caller
 * without changing any state itself. The row's look comes from task.status: the checkbox drawable,
 * the grey title, the strikethrough and an extra meta label all branch on it. Checkbox taps, the
 * action button's click and its long press go to the three callbacks. The long press has the task
 * added to it before it is passed up. MetaIcon and MetaText keep the small icon and text items of
 * the meta line uniform.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.task.PlanTaskItem
import com.lorvoro.nook_client.page.home.task.TaskStatus
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * One task row of a plan card: status checkbox, title, duration / reminder meta, reward tags and
 * the "AI 帮我" button. Long-pressing the button reports the press point and button bounds in
 * window coordinates, which anchor the long-press menu.
 */
@Composable
fun PlanTaskRowItem(
    task: PlanTaskItem,
    onGoClick: () -> Unit,
    onLongClick: (PlanTaskItem, Offset, Rect) -> Unit,
    onCheckboxClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // True for both COMPLETED and ABANDONED, so both states grey the title and disable the
    // checkbox, while only ABANDONED adds the strikethrough and the extra label.
    val done = task.status != TaskStatus.NOT_STARTED
    // Used as an expression, this when must cover every TaskStatus value, so adding a status means
    // adding a checkbox drawable here or the code will not compile.
    val checkboxRes = when (task.status) {
        TaskStatus.NOT_STARTED -> R.drawable.ic_task_checkbox_unchecked
        TaskStatus.COMPLETED -> R.drawable.ic_task_checkbox_completed
        TaskStatus.ABANDONED -> R.drawable.ic_task_checkbox_abandoned
    }
    // The shape is only used by the highlight background; the row itself is not clipped.
    val rowShape = RoundedCornerShape(12.dp)
    // Padding comes before the background in the chain, so the highlight tint is drawn inside the
    // 16 dp horizontal and 6 dp vertical inset and the content sits flush against the tinted
    // edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .then(
                // The highlighted (first) task gets a light theme-tinted background.
                if (highlighted) Modifier.background(ColorPalette.chipBackgroundFFF0DB.copy(alpha = 0.5f), rowShape)
                else Modifier
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a not-started task reacts to the checkbox.
        Icon(
            painter = painterResource(checkboxRes),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier
                .size(20.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !done,
                    onClick = onCheckboxClick,
                ),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1 gives the text column whatever width the 20 dp checkbox, the spacers and the
        // action button leave, so a long title wraps or ellipsizes instead of pushing the button
        // off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A blank title, including whitespace only, falls back to taskTitle; after two lines
            // the text ends in an ellipsis.
            Text(
                text = task.title.ifBlank { task.taskTitle },
                color = if (done) ColorPalette.neutralA3 else ColorPalette.neutral383838,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
                textDecoration = if (task.status == TaskStatus.ABANDONED) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The meta line reads left to right as: abandoned label, clock with estimate (only
                // if the estimate is non-blank), then the bell, which is always shown.
                if (task.status == TaskStatus.ABANDONED) {
                    MetaText(stringResource(R.string.task_plan_list_abandoned))
                }
                if (task.estimatedTime.isNotBlank()) {
                    MetaIcon(R.drawable.ic_task_meta_clock)
                    MetaText(task.estimatedTime)
                }
                // A null reminderTimeLabel means no reminder: the plain bell icon is paired with
                // the "reminder off" string, and a non-null label shows the bell-on icon with the
                // label itself.
                val reminder = task.reminderTimeLabel
                MetaIcon(if (reminder != null) R.drawable.ic_task_meta_bell_on else R.drawable.ic_task_meta_bell)
                MetaText(reminder ?: stringResource(R.string.task_plan_list_meta_reminder_off))
            }
            // Structured reward tags take precedence; the plain rewardText is only a fallback when
            // the tag list is empty, and with neither present no reward line is drawn.
            if (task.rewardTags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    task.rewardTags.forEach { tag ->
                        RewardEnergyContent(text = tag.label, type = tag.type)
                    }
                }
            } else if (task.rewardText.isNotBlank()) {
                RewardEnergyContent(text = task.rewardText)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The button reports only the press point and its bounds, so the row adds its own task to
        // tell the caller which row was long-pressed.
        TaskActionButton(
            onClick = onGoClick,
            onLongPress = { start, bounds -> onLongClick(task, start, bounds) },
        )
    }
}

/**
 * Color.Unspecified keeps the drawable's own colours instead of tinting it with the content
 * colour.
 */
@Composable
private fun MetaIcon(res: Int) {
    Icon(
        painter = painterResource(res),
        contentDescription = null,
        tint = Color.Unspecified,
        modifier = Modifier.size(12.dp),
    )
}

/**
 * Limited to one line with the default overflow, so a long meta value is clipped rather than
 * wrapped.
 */
@Composable
private fun MetaText(text: String) {
    Text(
        text = text,
        color = ColorPalette.neutralA3,
        fontSize = 12.sp,
        fontFamily = pingFangScFontFamily,
        maxLines = 1,
    )
}
