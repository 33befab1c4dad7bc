package com.lorvoro.nook_client.page.home.task

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R

@Composable
private fun RewardDialogContent(
    model: TaskViewModel,
    state: State<TaskUiState>
) {
    TaskDialogDisableWindowDim()
    // The non-null assertion throws if rewardStage is null, so this dialog may only be composed
    // while a reward stage is set.
    when (currentUiState(state).rewardStage!!) {
        RewardStage.HALF -> RewardDialog(
            title = stringResource(R.string.task_reward_title_50),
            rewardButtonText = stringResource(R.string.task_reward_button_claim),
            onBack = remember(model) { { model.dismissRewardDialog() } },
            onClaim = remember(model) { { model.dismissRewardDialog() } }
        )
        RewardStage.FULL -> RewardDialog(
            title = stringResource(R.string.task_reward_title_100),
            rewardButtonText = stringResource(R.string.task_reward_button_claim),
            onBack = remember(model) { { model.dismissRewardDialog() } },
            onClaim = remember(model) { { model.dismissRewardDialog() } }
        )
    }
}

private fun onReminderConfirmed(
    model: TaskViewModel,
    taskIdBySheetToken: MutableState<Long>,
    notifGate: MutableState<TaskReminderNotifGate>
) {
    // The task id is read before either state is cleared; the gate is dropped first so the
    // reminder picker is not shown under it.
    val taskId = readReminderTime(taskIdBySheetToken)
    setNotifGate(notifGate, null)
    if (taskId != null) {
        model.showTaskReminderPicker(taskId, true)
    }
    // Clearing the stored id last means a repeated confirm finds null and opens no second picker.
    setReminderTime(taskIdBySheetToken, null)
}

private fun onNotifGateAction(
    gate: TaskReminderNotifGate,
    context: Context,
    notifGate: MutableState<TaskReminderNotifGate>,
    postNotificationsPending: MutableState<Boolean>
) {
    when (gate) {
        TaskReminderNotifGate.RequestPostNotifications -> {
            // The gate is cleared in both branches, so either action closes the prompt.
            setNotifGate(notifGate, null)
            setPostNotificationsPending(postNotificationsPending, true)
        }
        TaskReminderNotifGate.OpenNotificationSettings -> {
            setNotifGate(notifGate, null)
            TaskNotificationPermission.openAppNotificationSettings(context)
        }
    }
}

@Composable
private fun TaskDetailContent(
    taskInfo: PlanTaskItem,
    model: TaskViewModel
) {
    TaskDetailDialog(
        info = taskInfo,
        onDismiss = remember(model) { { model.dismissTaskDetailDialog() } },
        onGiveUp = remember(model, taskInfo) { { model.startAbandonFromDialog(taskInfo.taskId) } },
        onRecord = remember(taskInfo, model) {
            {
                ARouter.getInstance()
                    .build("/app/task_detail")
                    .withString("taskId", taskInfo.taskId.toString())
                    .withString("taskTitle", taskInfo.taskTitle)
                    .withString("taskDesc", taskInfo.taskDesc)
                    .withString("benefitLabel", taskInfo.rewardText)
                    .withInt("status", taskInfo.statusRaw)
                    .withString("planTitle", null)
                    .withString("realBenefits", taskInfo.taskBenefits)
                    .navigation()
                // The route extras are taken from taskInfo before the dialog is dismissed.
                model.dismissTaskDetailDialog()
            }
        },
        onSubmit = remember(model) { { model.completeTaskFromDialog() } }
    )
}
