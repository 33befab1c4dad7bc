/*
 * After a quick edit is saved, points the view at the task's date, passing the server date range
 * when it loads or nulls otherwise. It then reloads tasks for the selected date.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.launch

internal fun TaskViewModel.onQuickTaskEditSaved(taskDate: LocalDate) = viewModelScope.launch {
    val taskDateStr = taskDate.format(dateFormatter)
    val rangeData = runCatching { userTaskApi.getDateRange() }.getOrNull()
        ?.takeIf { it.isSuccess }?.data
    if (rangeData != null) {
        applyExternalDate(taskDateStr, rangeData.startDate, rangeData.endDate)
    } else {
        applyExternalDate(taskDateStr, null, null)
    }
    // selectedDate is read after applyExternalDate, so the reload follows whatever date it set.
    loadTasksByDateInternal(_uiState.value.selectedDate)
}
