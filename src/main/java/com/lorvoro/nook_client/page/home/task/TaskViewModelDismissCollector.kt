/*
 * Each Boolean it collects resets the task screen's UI state, and true also reloads the screen's
 * data through the view model.
 */
package com.lorvoro.nook_client.page.home.task

import com.lorvoro.nook_client.R
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

internal class TaskViewModelDismissCollector(private val viewModel: TaskViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val lastDismissedDate: LocalDate? = TaskTipPreferences.lastDismissedDate(viewModel.app)
        // A new TaskUiState replaces the whole state, so any field not passed here takes its
        // default.
        viewModel._uiState.value = TaskUiState(
            planStatusText = viewModel.app.getString(R.string.task_plan_hint_start),
            taskTipDismissedDate = lastDismissedDate
        )
        // False stops after the reset; true runs the energy, profile and date-range loads in that
        // order.
        if (value) {
            viewModel.loadEnergyInternal()
            viewModel.loadProfileInternal()
            viewModel.loadDateRangeAndTodayTasks()
        }
    }
}
