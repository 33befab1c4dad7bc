package com.lorvoro.nook_client.noki

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
 * The caller's modifier applies only to the row, never to the individual buttons.
 */
@Composable
private fun TaskPlanningActionButtons(
    onReplan: () -> Unit,
    onAddToTasks: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) is 50 percent of the shorter side, so the 44dp height gives 22dp
        // corners and a pill shape. weight(1f) on both boxes splits the width left after the 16dp
        // gap evenly.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .background(ColorPalette.nokiTaskPlanningActionButtonBg, RoundedCornerShape(50))
                .clickable(onClick = onReplan),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.noki_task_planning_replan),
                color = ColorPalette.textPrimary,
                fontSize = 15.sp
            )
        }
        // Matches the replan button's size and styling, so changes to one should be mirrored here.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .background(ColorPalette.nokiTaskPlanningActionButtonBg, RoundedCornerShape(50))
                .clickable(onClick = onAddToTasks),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.noki_task_planning_add_to_tasks),
                color = ColorPalette.textPrimary,
                fontSize = 15.sp
            )
        }
    }
}
