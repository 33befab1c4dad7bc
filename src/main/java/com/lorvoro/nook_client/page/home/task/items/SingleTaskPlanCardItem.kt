/*
 * Shows a plan as a single task row built from the first of its today tasks, wrapping the go and
 * checkbox callbacks so each receives that task.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.lorvoro.nook_client.page.home.task.PlanItem
import com.lorvoro.nook_client.page.home.task.PlanTaskItem

@Composable
fun SingleTaskPlanCardItem(
    plan: PlanItem,
    onDeletePlan: (String) -> Unit,
    onTaskGoClick: (PlanTaskItem) -> Unit,
    onTaskLongClick: (PlanTaskItem, Offset, Rect) -> Unit = { _, _, _ -> },
    onTaskCheckboxClick: (PlanTaskItem) -> Unit = {},
    highlighted: Boolean = false
) {
    // An empty todayTasks list returns early, so nothing is drawn.
    val task = plan.todayTasks.firstOrNull() ?: return

    PlanTaskRowItem(
        task = task,
        onGoClick = { onTaskGoClick(task) },
        onLongClick = onTaskLongClick,
        onCheckboxClick = { onTaskCheckboxClick(task) },
        highlighted = highlighted
    )
}
