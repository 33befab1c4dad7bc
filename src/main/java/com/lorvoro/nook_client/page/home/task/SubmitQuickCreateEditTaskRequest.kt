/*
 * Builds a patch body from the quick-create form values, sends it as a personal-task update for
 * taskId through the view model's user task API, and passes success plus any non-blank server
 * message to onComplete.
 */
package com.lorvoro.nook_client.page.home.task

import java.time.LocalDate

suspend fun submitQuickCreateEditTaskRequest(
    title: String,
    taskDate: LocalDate,
    durationPreset: TaskQuickCreateDurationPreset,
    customDurationLabel: String?,
    reminderPreset: TaskQuickCreateReminderPreset,
    customReminderLabel: String?,
    onComplete: (Boolean, String?) -> Unit,
    model: TaskViewModel,
    taskId: Long
) {
    val body = buildQuickCreateUserUpdatePatch(
        title,
        taskDate,
        durationPreset,
        customDurationLabel,
        reminderPreset,
        customReminderLabel
    )
    // A thrown exception becomes a null response, so onComplete still runs, with false and a null
    // message.
    val response = runCatching {
        model.userTaskApi.updateUserTaskPersonalPatch(taskId, body)
    }.getOrNull()
    val msg = response?.message?.takeIf { it.isNotBlank() }
    onComplete(response?.isSuccess == true, msg)
}
