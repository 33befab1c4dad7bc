/*
 * Once a manual task is created, passes its date and any fetched date range to applyExternalDate,
 * reloads the selected day's tasks, then polls until the new task appears. The task's quick-create
 * duration and reminder are then patched on the server. The patch sits in the finally block under
 * NonCancellable, so it is tried even if polling is cancelled or the task never shows up. Local
 * plans change only when the server accepts the patch; otherwise a toast is shown.
 */
package com.lorvoro.nook_client.page.home.task

import android.app.Application
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalPatchRequest
import java.time.LocalDate
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun TaskViewModel.afterManualTaskCreated(
    taskDate: LocalDate,
    taskId: Long?,
    durationPreset: TaskQuickCreateDurationPreset,
    customDurationLabel: String?,
    quickCreateReminderPreset: TaskQuickCreateReminderPreset,
    quickCreateReminderLabel: String?,
) {
    val dateStr = taskDate.format(dateFormatter)
    // runCatching turns a thrown API error into null, so the else branch covers both exceptions
    // and unsuccessful responses by passing null bounds.
    val range = runCatching { userTaskApi.getDateRange() }.getOrNull()
    if (range != null && range.isSuccess && range.data != null) {
        val r = range.data!!
        applyExternalDate(dateStr, r.startDate, r.endDate)
    } else {
        applyExternalDate(dateStr, null, null)
    }
    // Read after applyExternalDate has run, and reused for every reload below.
    val selectedDate = uiState.value.selectedDate
    loadTasksByDateInternal(selectedDate)
    // Without an id there is nothing to wait for or patch, so the duration and reminder are
    // skipped.
    if (taskId == null) return
    try {
        // Reload until the created task shows up in the plans, at most 6 checks.
        for (attempt in 0 until 6) {
            val hasTask = uiState.value.plans
                .flatMap { it.todayTasks }
                .any { it.taskId == taskId }
            if (hasTask) break
            // The sixth check does not reload, giving at most five reloads with 500 ms waits,
            // about 2.5 s in all.
            if (attempt < 5) {
                delay(500L)
                loadTasksByDateInternal(selectedDate)
            }
        }
    } finally {
        val estimated = quickCreateEstimatedDurationApiString(durationPreset, customDurationLabel)
        val reminderAt = reminderAtIsoForQuickCreate(taskDate, quickCreateReminderPreset, quickCreateReminderLabel)
        // When both presets yield null there is nothing to send and no toast.
        if (estimated != null || reminderAt != null) {
            fun applyToPlans(est: String?, remAt: String?) {
                val label = remAt?.let { parseTaskListReminderTimeLabel(it) }
                _uiState.update { state ->
                    state.copy(
                        plans = state.plans.map { plan ->
                            plan.copy(
                                todayTasks = plan.todayTasks.map { task ->
                                    if (task.taskId != taskId) {
                                        task
                                    } else {
                                        task.copy(
                                            estimatedTime = est ?: task.estimatedTime,
                                            reminderTimeLabel = if (remAt != null) label else task.reminderTimeLabel,
                                        )
                                    }
                                },
                            )
                        },
                    )
                }
            }
            fun showEditFailed() {
                ToastUtils.showShort(
                    getApplication<Application>().getString(R.string.task_quick_create_edit_failed),
                )
            }
            suspend fun tryPatch(): Boolean {
                val patchResp = runCatching {
                    userTaskApi.updateUserTaskPersonalPatch(
                        taskId,
                        UserTaskPersonalPatchRequest(
                            reminderAt = reminderAt,
                            estimatedDuration = estimated,
                        ),
                    )
                }.getOrNull()
                // A thrown call and a non-success response both count as failure.
                return patchResp != null && patchResp.isSuccess
            }
            // NonCancellable lets the patch finish even when the coroutine was cancelled during
            // polling.
            if (withContext(NonCancellable) { tryPatch() }) {
                applyToPlans(estimated, reminderAt)
            } else {
                showEditFailed()
            }
        }
    }
}
