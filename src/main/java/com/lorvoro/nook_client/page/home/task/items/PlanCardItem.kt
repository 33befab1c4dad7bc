/*
 * Renders one plan as a card: a header row with the plan name and a "more" menu, then one row per
 * today task, plus a spaced divider for use between cards. PlanCardItem holds two local flags, one
 * for the menu and one for the delete confirmation, and hands lambdas down so the header only
 * reports clicks. The delete callback fires only after the user confirms in the dialog. Task
 * clicks go straight to the caller, and each task's highlight comes from comparing its id with
 * highlightedTaskId.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.task.PlanItem
import com.lorvoro.nook_client.page.home.task.PlanTaskItem
import com.lorvoro.nook_client.ui.components.ConfirmDialog
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * Only onDeletePlan and onTaskGoClick are required. The long-click and checkbox callbacks default
 * to no-ops, and highlightedTaskId defaults to none.
 */
@Composable
fun PlanCardItem(
    plan: PlanItem,
    onDeletePlan: (String) -> Unit,
    onTaskGoClick: (PlanTaskItem) -> Unit,
    onTaskLongClick: (PlanTaskItem, Offset, Rect) -> Unit = { _, _, _ -> },
    onTaskCheckboxClick: (PlanTaskItem) -> Unit = {},
    highlightedTaskId: Long? = null,
) {
    // The menu flag is opened by the more icon and closed by dismiss or by choosing delete.
    var menuExpanded by remember { mutableStateOf(false) }
    // The dialog flag is set only through the menu's delete action. Both confirm and dismiss clear
    // it.
    var showConfirm by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PlanHeaderRow(
            planName = plan.name,
            menuExpanded = menuExpanded,
            onMoreClick = { menuExpanded = true },
            onDismissMenu = { menuExpanded = false },
            onDeleteClick = {
                menuExpanded = false
                showConfirm = true
            },
        )
        // Each entry in todayTasks gets one row, so an empty list shows only the header. A null
        // highlightedTaskId highlights no row. For example, highlightedTaskId = 5 highlights only
        // the row whose taskId is 5.
        plan.todayTasks.forEach { t ->
            PlanTaskRowItem(
                task = t,
                onGoClick = { onTaskGoClick(t) },
                onLongClick = onTaskLongClick,
                onCheckboxClick = { onTaskCheckboxClick(t) },
                highlighted = highlightedTaskId != null && t.taskId == highlightedTaskId,
            )
        }
    }
    // The dialog sits outside the Column, so it is not laid out as a card child. On confirm, the
    // flag is cleared first and then onDeletePlan receives plan.id. Dismissing only hides the
    // dialog.
    ConfirmDialog(
        visible = showConfirm,
        title = stringResource(R.string.task_plan_list_delete_confirm_title),
        onConfirm = {
            showConfirm = false
            onDeletePlan(plan.id)
        },
        onDismiss = { showConfirm = false },
        message = stringResource(R.string.task_plan_list_delete_confirm_message),
        confirmText = stringResource(R.string.task_plan_list_delete_confirm_ok),
    )
}

@Composable
private fun PlanHeaderRow(
    planName: String,
    menuExpanded: Boolean,
    onMoreClick: () -> Unit,
    onDismissMenu: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) caps the name group at the width the more icon leaves free,
        // without stretching short names. A long name is therefore cut off rather than pushing the
        // icon off the row.
        Row(
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_plan_header),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified,
            )
            // With softWrap off and maxLines 1, an overlong plan name ends in an ellipsis instead
            // of wrapping.
            Text(
                text = planName,
                modifier = Modifier.padding(start = 0.dp),
                color = Color.Black.copy(alpha = 0.546f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = pingFangScFontFamily,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }

        // The Box holds both the icon and the menu, so the menu is placed relative to the icon.
        Box {
            // This interaction source, together with indication = null, makes the icon clickable
            // with no visual press effect.
            val more = remember { MutableInteractionSource() }
            Icon(
                painter = painterResource(R.drawable.ic_plan_header_more),
                contentDescription = stringResource(R.string.task_plan_list_more),
                modifier = Modifier
                    .size(16.dp)
                    .clickable(interactionSource = more, indication = null, onClick = onMoreClick),
                tint = Color.Black.copy(alpha = 0.7f),
            )

            TaskPlanMoreActionMenu(
                expanded = menuExpanded,
                onDismissRequest = onDismissMenu,
                onDeleteClick = onDeleteClick,
                verticalOffset = 16.dp + 13.dp, // 16dp 为 icon 宽度；13dp 为横向偏移
            )
        }
    }
}

/**
 * Each separator adds 12dp above and below a 0.5dp line. The line is inset 16dp on each side,
 * matching the header row's horizontal padding.
 */
@Composable
fun TaskListSeparator() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = ColorPalette.taskListSeparator
        )
        Spacer(Modifier.height(12.dp))
    }
}
