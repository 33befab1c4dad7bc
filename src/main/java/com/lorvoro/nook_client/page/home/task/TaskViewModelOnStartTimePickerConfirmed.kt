/*
 * Handles a confirmed start-date pick. An unchanged date only reloads that day. Otherwise the
 * task's date is patched, the view moves to the new day with plans cleared, and the list is
 * reloaded while checking for the moved task.
 */
package com.lorvoro.nook_client.page.home.task

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun TaskViewModel.onStartTimePickerConfirmed(
    pickedDate: LocalDate,
    sourceDate: LocalDate,
    taskId: Long,
) {
    if (pickedDate.isEqual(sourceDate)) {
        loadTasksByDateInternal(sourceDate)
        ToastUtils.showShort(R.string.task_list_long_press_start_time_confirmed)
        return
    }
    val ok = patchTaskTaskDate(taskId, pickedDate)
    // When the patch fails, the view stays on the source date and nothing is reloaded.
    if (!ok) {
        ToastUtils.showShort(R.string.task_start_date_update_failed)
        return
    }
    applyDateRangeForSelectedDate(pickedDate)
    // Plans are emptied so the old day's tasks are not shown under the new date.
    _uiState.update { it.copy(selectedDate = pickedDate, errorMessage = null, plans = emptyList()) }
    // Reload four times, pausing briefly while the moved task has not appeared yet.
    var refreshAttempt = 0
    while (refreshAttempt < 4) {
        loadTasksByDateInternal(pickedDate)
        val refreshed = _uiState.value
        val hasTask = refreshed.plans.any { plan ->
            plan.todayTasks.any { task -> task.taskId == taskId }
        }
        // The fourth attempt (index 3) never waits, so there are at most three 400 ms pauses, 1.2
        // s in total.
        if (!hasTask && refreshAttempt < 3) delay(400)
        refreshAttempt++
    }
    ToastUtils.showShort(R.string.task_list_long_press_start_time_confirmed)
}
