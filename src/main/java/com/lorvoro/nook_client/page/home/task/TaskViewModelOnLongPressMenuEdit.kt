/*
 * Fetches a task's detail and turns it into a prefill that opens quick-create in edit mode. When
 * the fetch throws or fails, it falls back to the list item's fields and the selected date.
 */
package com.lorvoro.nook_client.page.home.task

import java.time.LocalDate

internal suspend fun TaskViewModel.onLongPressMenuEdit(selectedDate: LocalDate, task: PlanTaskItem) {
    val resp = runCatching { userTaskApi.getTaskDetail(task.taskId) }.getOrNull()
    val d = if (resp?.isSuccess == true) resp.data else null
    val taskDate = d?.taskDate?.let { parseDateOrNull(it) } ?: selectedDate
    // The title prefers the fetched title, then the item's taskTitle, and uses the item's title
    // only when both are blank.
    val title = (d?.taskTitle?.takeIf { it.isNotBlank() } ?: task.taskTitle).ifBlank { task.title }
    // Blank strings count as absent, so the duration mapper receives null rather than an empty
    // string.
    val estSrc = d?.estimatedDuration?.takeIf { it.isNotBlank() } ?: task.estimatedTime.ifBlank { null }
    val (estPreset, estMinutes) = mapEstimatedDurationStringToQuickCreate(estSrc)
    val (rPreset, rParams) = mapReminderAtIsoToQuickCreate(d?.reminderAt)
    val today = LocalDate.now()
    val datePreset = quickCreatePresetForPickedDate(taskDate, today)
    // A custom date is passed only for the Custom preset; every other preset sends null.
    val customEpoch = if (datePreset == TaskQuickCreateDatePreset.Custom) taskDate else null
    _openQuickCreateForEdit.emit(
        TaskQuickCreateEditPrefill(
            taskId = task.taskId,
            title = title,
            datePreset = datePreset,
            customPickedDate = customEpoch,
            durationPreset = estPreset,
            customDurationLabel = estMinutes,
            reminderPreset = rPreset,
            customReminderLabel = rParams,
        ),
    )
}
