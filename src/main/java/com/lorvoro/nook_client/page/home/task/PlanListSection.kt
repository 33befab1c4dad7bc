/*
 * Renders the home task list as one vertical column: an optional tip banner, then yesterday's
 * completed plan cards, then today's plans. Plans whose phase id is "-1" are split so that each of
 * their today tasks gets its own single-task card, while every other plan becomes one card holding
 * all of its tasks. Two local flags, carried in order through the loops, decide what goes between
 * cards: nothing before the first card, a separator after a card that showed tasks, and a 12 dp
 * spacer otherwise. With highlighting on, the first task id found across all plans is passed down
 * so that task can be marked.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.page.home.task.items.PlanCardItem
import com.lorvoro.nook_client.page.home.task.items.SingleTaskPlanCardItem
import com.lorvoro.nook_client.page.home.task.items.TaskListSeparator
import com.lorvoro.nook_client.page.home.task.items.TaskTipBanner
import com.lorvoro.nook_client.page.home.task.items.YesterdayCompletedCardItem

/**
 * Callbacks are handed straight to the card composables. The yesterday open callback receives the
 * plan id, phase id and phase title, in that order.
 */
@Composable
fun PlanListSection(
    plans: List<PlanItem>,
    yesterdayCompletedPlans: List<YesterdayCompletedPlan> = emptyList(),
    highlightFirstTask: Boolean = false,
    taskTipBanner: TaskTipBannerState? = null,
    onDeletePlan: (String) -> Unit = {},
    onTaskGoClick: (PlanTaskItem) -> Unit = {},
    onTaskLongClick: (PlanTaskItem, Offset, Rect) -> Unit = { _, _, _ -> },
    onTaskCheckboxClick: (PlanTaskItem) -> Unit = {},
    onYesterdayCompletedOpen: (String, String, String) -> Unit = { _, _, _ -> },
    onYesterdayCompletedLongPress: (YesterdayCompletedPlan) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val firstTaskId = if (highlightFirstTask) {
        // Plans with no today tasks are skipped. For plan A with no tasks and plan B with tasks 7
        // and 8, the result is 7. If no plan has tasks the id is null and nothing is highlighted.
        plans.asSequence().mapNotNull { it.todayTasks.firstOrNull()?.taskId }.firstOrNull()
    } else {
        null
    }
    // These are plain locals, not remembered state, so they start at false on every recomposition
    // and only track card order within one layout pass.
    var hasPreviousVisibleCard = false
    // A plan card that shows tasks is followed by a separator instead of a plain gap
    var previousCardHasTasks = false

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (taskTipBanner != null) {
            // The banner counts as a visible card, so the first yesterday card gets a gap above
            // it. It leaves previousCardHasTasks false.
            hasPreviousVisibleCard = true
            TaskTipBanner(
                pendingCount = taskTipBanner.pendingCount,
                onMoveToToday = taskTipBanner.onMoveToToday,
                onDismiss = taskTipBanner.onDismiss
            )
        }

        yesterdayCompletedPlans.forEach { yesterdayCompletedPlan ->
            if (hasPreviousVisibleCard) {
                // Yesterday cards never set previousCardHasTasks, so they are always divided by a
                // plain 12 dp gap and never by a separator.
                Spacer(modifier = Modifier.height(12.dp))
            }
            hasPreviousVisibleCard = true
            YesterdayCompletedCardItem(
                plan = yesterdayCompletedPlan,
                onOpen = {
                    onYesterdayCompletedOpen(
                        yesterdayCompletedPlan.planId,
                        yesterdayCompletedPlan.phaseId,
                        yesterdayCompletedPlan.phaseTitle
                    )
                },
                onCardLongPress = {
                    onYesterdayCompletedLongPress(yesterdayCompletedPlan)
                }
            )
        }

        plans.forEach { item ->
            if (item.phaseId == "-1") {
                // A "-1" plan with no today tasks renders nothing and leaves both flags unchanged.
                item.todayTasks.forEach { singleTask ->
                    if (hasPreviousVisibleCard) {
                        if (previousCardHasTasks) {
                            TaskListSeparator()
                        } else {
                            Spacer(modifier = Modifier.height(12.dp))
                        }
                    }
                    // Each card gets a copy of the plan narrowed to one task, so a plan with three
                    // tasks yields three cards with a separator between each pair. The highlight
                    // is a boolean here because the card holds exactly one task.
                    SingleTaskPlanCardItem(
                        plan = item.copy(todayTasks = listOf(singleTask)),
                        onDeletePlan = onDeletePlan,
                        onTaskGoClick = onTaskGoClick,
                        onTaskLongClick = onTaskLongClick,
                        onTaskCheckboxClick = onTaskCheckboxClick,
                        highlighted = firstTaskId != null && singleTask.taskId == firstTaskId
                    )
                    previousCardHasTasks = true
                    hasPreviousVisibleCard = true
                }
            } else {
                if (hasPreviousVisibleCard) {
                    if (previousCardHasTasks) {
                        TaskListSeparator()
                    } else {
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
                // The full firstTaskId is passed down, and matching it against this plan's tasks
                // is left to the card.
                PlanCardItem(
                    plan = item,
                    onDeletePlan = onDeletePlan,
                    onTaskGoClick = onTaskGoClick,
                    onTaskLongClick = onTaskLongClick,
                    onTaskCheckboxClick = onTaskCheckboxClick,
                    highlightedTaskId = firstTaskId
                )
                // A plan card with no today tasks makes the next card use a 12 dp spacer instead
                // of a separator.
                previousCardHasTasks = item.todayTasks.isNotEmpty()
                hasPreviousVisibleCard = true
            }
        }
    }
}

@Composable
@Preview(
    name = "单个计划卡片预览",
    // 预览组件：PlanListSection\n预览方案：直接展示计划卡片正式卡片样式\n预览效果：使用单个计划的正式卡片样式预览，能际展示卡片UI样式
    showBackground = true
)
/**
 * Calls the single-task card directly rather than through PlanListSection, so no separator or
 * spacer logic applies.
 */
private fun PreviewSingleTaskPlanCard() {
    val plan = PlanItem(
        id = "single_task_preview_plan",
        phaseId = "single_task_preview_phase",
        name = "单任务样式预览",
        subtitle = "",
        progressCompleted = 0,
        progressTotal = 1,
        todayTasks = listOf(
            PlanTaskItem(
                taskId = 100001L,
                title = "阅读30min余华的《活着》",
                taskTitle = "阅读30min余华的《活着》",
                estimatedTime = "30min",
                rewardText = "+1 能量",
                status = TaskStatus.NOT_STARTED,
                rewardTags = listOf(TaskRewardTagUi("energy", 1, "+1 能量"))
            )
        )
    )
    SingleTaskPlanCardItem(
        plan = plan,
        onDeletePlan = {},
        onTaskGoClick = {}
    )
}

@Composable
@Preview(
    name = "首个计划预览_长计划标题与时间展示",
    // 预览组件：PlanListSection\n预览方案：复用《实施计划》预览数据展示今日任务页面\n预览效果：使用与实施计划页一致的预览数据，验证旧按钮样式与长计划标题换行
    showBackground = true
)
private fun PreviewPlanListSection() {
    val plans = TaskPlanListPreviewData.samplePlans
    val yesterdayCompletedPlans = TaskPlanListPreviewData.sampleYesterdayCompleted
    PlanListSection(
        plans = plans,
        yesterdayCompletedPlans = yesterdayCompletedPlans,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

@Composable
@Preview(
    name = "任务提醒_引导条",
    // 预览组件：PlanListSection\n预览方案：复用《实施计划》预览数据展示今日任务页面\n预览效果：验证任务提醒引导条与首个任务能量特效在现有卡片列表中的叠加效果
    showBackground = true
)
private fun PreviewPlanListWithTaskTipBanner() {
    val plans = TaskPlanListPreviewData.samplePlans
    val yesterdayCompletedPlans = TaskPlanListPreviewData.sampleYesterdayCompleted
    // Turns on the banner and first-task highlighting together, so the highlighted task appears
    // below the banner.
    PlanListSection(
        plans = plans,
        yesterdayCompletedPlans = yesterdayCompletedPlans,
        highlightFirstTask = true,
        taskTipBanner = TaskTipBannerState(
            pendingCount = 3,
            onMoveToToday = {},
            onDismiss = {}
        ),
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

@Composable
@Preview(
    name = "首个计划预览_全部为计划中",
    // 预览组件：PlanListSection\n预览方案：复用《实施计划》预览数据展示今日任务页面\n预览效果：复用实施计划预览计划 B，并调整任务状态为全部计划中，验证结束按钮状态
    showBackground = true
)
private fun PreviewPlanListAllNotStarted() {
    // Index 1 requires the sample data to hold at least two plans, or the preview throws.
    val firstPlan = TaskPlanListPreviewData.samplePlans[1]
    PlanListSection(
        plans = listOf(firstPlan),
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

@Composable
@Preview(
    name = "首个计划预览_小屏幕",
    // 预览组件：PlanListSection\n预览方案：复用《实施计划》预览数据展示今日任务页面\n预览效果：复用实施计划预览卡片在小屏幕下的适配效果
    showBackground = true,
    widthDp = 320,
    heightDp = 640
)
/**
 * Uses the same sample plans as the main preview, without yesterday cards, inside a 320 by 640 dp
 * frame.
 */
private fun PreviewPlanListSmallScreen() {
    val plans = TaskPlanListPreviewData.samplePlans
    PlanListSection(
        plans = plans,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}
