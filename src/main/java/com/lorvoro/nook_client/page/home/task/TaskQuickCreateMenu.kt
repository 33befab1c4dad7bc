/*
 * Builds the quick-create popup with two stacked entries: one that adds a single task and one that
 * plans a long-term goal. TaskQuickCreateMenu stacks two TaskQuickCreateMenuItem rows and forwards
 * each tap to onAddTask or onGoalPlan. It keeps no state, so showing, hiding and placing the menu
 * is up to the caller, through modifier. Each row is a shadowed white card with a round coloured
 * icon badge on the left and a title above a smaller grey subtitle.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * The menu the quick-create FAB opens: "创建任务" (single task input) and "规划长期目标" (goal plan),
 * stacked above the FAB.
 */
@Composable
fun TaskQuickCreateMenu(
    modifier: Modifier = Modifier,
    onAddTask: () -> Unit,
    onGoalPlan: () -> Unit,
) {
    // Alignment.End keeps rows of different widths flush on their right edge, and spacedBy leaves
    // 12dp between the two cards.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The task icon is an Icon with tint Unspecified, so the drawable keeps its own colours
        // instead of taking the content-colour tint that Material3 Icon applies by default.
        TaskQuickCreateMenuItem(
            iconBg = ColorPalette.taskQuickCreateItem1IconBg,
            icon = {
                Icon(
                    painter = painterResource(R.drawable.ic_task_create),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.Unspecified,
                )
            },
            title = stringResource(R.string.task_quick_create_task_title),
            subtitle = stringResource(R.string.task_quick_create_task_subtitle),
            onClick = onAddTask,
        )
        // This row uses Image, which draws the drawable untinted by default. It looks the same as
        // the first row's Unspecified tint.
        TaskQuickCreateMenuItem(
            iconBg = ColorPalette.taskQuickCreateItem2IconBg,
            icon = {
                Image(
                    painter = painterResource(R.drawable.ic_long_task_create),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            },
            title = stringResource(R.string.task_quick_plan_goal_title),
            subtitle = stringResource(R.string.task_quick_plan_goal_subtitle),
            onClick = onGoalPlan,
        )
    }
}

/** One menu row: round icon badge, title and subtitle on a white card. */
@Composable
fun TaskQuickCreateMenuItem(
    iconBg: Color,
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The same shape goes to both shadow and background, so the elevation outline and the white
    // fill trace the same 20dp rounded rectangle.
    val shape = RoundedCornerShape(20.dp)
    // clickable sits before padding, so the whole card, padding included, takes taps. indication =
    // null means no ripple or pressed highlight is drawn. The MutableInteractionSource is
    // remembered so the same source survives recomposition.
    Row(
        modifier = Modifier
            .shadow(elevation = 8.dp, shape = shape)
            .background(Color.White, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 36dp circle centres whatever the icon slot draws. With the 20dp icons passed
        // in, an 8dp ring of iconBg shows around each icon.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(iconBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Title and subtitle sit 2dp apart, and the column is centred against the badge by the
        // row's CenterVertically.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = ColorPalette.neutral383838,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
            )
            Text(
                text = subtitle,
                color = ColorPalette.neutralA3,
                fontSize = 12.sp,
                fontFamily = pingFangScFontFamily,
            )
        }
    }
}
