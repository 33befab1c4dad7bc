package com.lorvoro.nook_client.noki

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * タスク計画カード：日ごとの展開トグル、タスク、スキルタグ、説明を表示する。
 */
@Composable
private fun TaskPlanningCard(
    days: List<TaskPlanningDayDetail>,
    expandedDayNumbers: Set<Int>,
    onToggleDay: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // Dividers go only between days, never above the first; an empty list renders just the
        // hint below.
        days.forEachIndexed { index, day ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(ColorPalette.nokiTaskPlanningDivider)
                )
            }
            // Expansion is keyed by dayNumber, not list position, so days sharing a dayNumber
            // expand and collapse together.
            val expanded = day.dayNumber in expandedDayNumbers
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The whole 45dp header row is the tap target; the expanded set is owned by the
                // caller, which must update it in onToggleDay.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(45.dp)
                        .clickable { onToggleDay(day.dayNumber) },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Day${day.dayNumber} ${day.theme}",
                        color = ColorPalette.white_alpha60,
                        fontSize = 14.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When collapsed this text is empty, so only the indicator glyph shows at
                        // the row's end.
                        Text(
                            text = if (expanded) stringResource(R.string.noki_collapse_trailing_space) else "",
                            color = ColorPalette.white_alpha60,
                            fontSize = 14.sp
                        )
                        Text(
                            text = if (expanded) "へ" else "▶",
                            color = ColorPalette.white_alpha60,
                            fontSize = 12.sp
                        )
                    }
                }
                if (expanded) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // This rule has only a minimum height and no content, so it stays 24dp
                        // tall however many tasks follow.
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .heightIn(min = 24.dp)
                                .background(ColorPalette.nokiTaskPlanningDivider)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // Weight gives the task column the width left after the 2dp rule and 12dp
                        // gap, so long text wraps instead of overflowing.
                        Column(modifier = Modifier.weight(1f)) {
                            day.tasks.forEach { task ->
                                Row(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The 8dp top offset centres the 4dp dot on the title's first
                                    // line: 8 + 4/2 = 10, half of the 20sp line height.
                                    Box(
                                        modifier = Modifier
                                            .padding(top = 8.dp)
                                            .size(4.dp)
                                            .background(
                                                ColorPalette.nokiTaskPlanningDivider,
                                                RoundedCornerShape(50)
                                            )
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = task.title,
                                            color = ColorPalette.textPrimary,
                                            fontSize = 14.sp,
                                            lineHeight = 20.sp
                                        )
                                        // Skipped when there are no tags so no empty 4dp gap
                                        // appears under the title.
                                        if (task.skillTags.isNotEmpty()) {
                                            Row(
                                                modifier = Modifier.padding(top = 4.dp),
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                task.skillTags.forEach { tag ->
                                                    Text(
                                                        text = "⚡$tag",
                                                        color = ColorPalette.nokiSkillTagColor,
                                                        fontSize = 12.sp
                                                    )
                                                }
                                            }
                                        }
                                        // isNotBlank also hides whitespace-only descriptions.
                                        if (task.description.isNotBlank()) {
                                            Text(
                                                text = task.description,
                                                modifier = Modifier.padding(top = 6.dp),
                                                color = ColorPalette.white_alpha60,
                                                fontSize = 12.sp,
                                                lineHeight = 18.sp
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
        // The hint shows whether or not any day is expanded, and even when days is empty.
        Text(
            text = stringResource(R.string.noki_task_planning_hint),
            modifier = Modifier.padding(top = 16.dp),
            color = ColorPalette.white_alpha60,
            fontSize = 12.sp
        )
    }
}
