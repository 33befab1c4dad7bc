package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.time.LocalDate

// Renders a single lazy item: an empty-state banner when there are no plans,
// otherwise the plan list section with its event callbacks.
@Composable
private fun LazyItemScope.TaskPageItem(
    model: TaskViewModel,
    state: State<TaskUiState>
) {
    // With no plans this shows only the empty banner, so yesterday's completed plans are not shown
    // even if that list has entries.
    if (taskState(state).plans.isEmpty()) {
        // The two gradients are mirror images, so each side line fades out into the background at
        // its outer end.
        val leftBrush = Brush.horizontalGradient(
            colors = listOf(ColorPalette.background, ColorPalette.neutralA3)
        )
        val rightBrush = Brush.horizontalGradient(
            colors = listOf(ColorPalette.neutralA3, ColorPalette.background)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(306.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .height(1.dp)
                        .background(brush = leftBrush)
                )
                // Equal spacers and equal 50dp lines on both sides keep the title centred in the
                // row.
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = stringResource(R.string.history_review_empty_title),
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.width(16.dp))
                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .height(1.dp)
                        .background(brush = rightBrush)
                )
            }
        }
    } else {
        PlanListSection(
            plans = taskState(state).plans,
            yesterdayCompletedPlans = taskState(state).yesterdayCompletedPlans,
            isToday = taskState(state).displayedDate == LocalDate.now(),
            taskTipBannerState = run {
                // LocalDate.now() uses the device's default time zone, the same as the isToday
                // check above.
                val today = LocalDate.now()
                // The tip banner needs all three: the displayed date is today, it was not
                // dismissed today, and there are past incomplete plans. Dismissal is stored as a
                // date, so the banner can return on a later day.
                if (taskState(state).displayedDate == today
                    && taskState(state).taskTipDismissedDate != today
                    && taskState(state).pastIncompleteTotalCount > 0
                ) {
                    TaskTipBannerState(
                        pastIncompleteTotalCount = taskState(state).pastIncompleteTotalCount,
                        onMoveToTodayClick = { model.openMoveToTodayDialog() },
                        onDismissClick = { model.dismissTaskTip() }
                    )
                } else {
                    // A null state tells PlanListSection to show no tip banner.
                    null
                }
            },
            onDeletePlan = { model.deletePlan(it) },
            onTaskGoClick = { task -> model.onTaskGoClick(task) },
            onTaskItemLongPress = { task, offset, bounds ->
                model.onTaskItemLongPress(task, offset, bounds)
            },
            onTaskCheckboxClick = { task -> model.onTaskCheckboxClick(task) },
            onYesterdayCompletedOpen = { planId, phaseId, phaseTitle ->
                model.onYesterdayCompletedOpen(planId, phaseId, phaseTitle)
            },
            onYesterdayCompletedCardLongPress = { plan ->
                model.onYesterdayCompletedCardLongPress(plan)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )
    }
}
