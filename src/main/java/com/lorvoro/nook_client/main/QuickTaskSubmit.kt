/*
 * Submits the quick-create task form by either saving an edit or creating a new personal task. A
 * non-null edit id routes to the task view model, whose callback reports the outcome. Otherwise a
 * request is built from the title, due date, and duration and reminder presets, and sent through
 * the personal-task API. On success the input closes and the view model receives the new id. On
 * failure a toast shows the server message or a fallback string.
 */
package com.lorvoro.nook_client.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.home.task.afterManualTaskCreated
import com.lorvoro.nook_client.page.home.task.buildManualCreatePersonalTaskRequest
import com.lorvoro.nook_client.page.home.task.onQuickTaskEditSaved
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import java.time.LocalDate

internal suspend fun submitQuickTask(
    taskViewModel: TaskViewModel,
    title: String,
    dueDate: LocalDate,
    pageContext: Context,
    homeViewModel: HomeViewModel,
    quickCreateEditTaskId: MutableState<Long?>,
    quickDurationPreset: MutableState<TaskQuickCreateDurationPreset>,
    quickCustomDurationLabel: MutableState<String?>,
    quickReminderPreset: MutableState<TaskQuickCreateReminderPreset>,
    quickCustomReminderLabel: MutableState<String?>,
) {
    val api = HttpRequest.create(UserTaskPersonalApi::class.java)
    val editTaskId = quickCreateEditTaskId.value
    // The method returns right after the hand-off, so no create request is sent for an existing
    // task. The outcome arrives only through the callback.
    if (editTaskId != null) {
        taskViewModel.submitQuickCreateEditTask(
            editTaskId,
            title,
            dueDate,
            quickDurationPreset.value,
            quickCustomDurationLabel.value,
            quickReminderPreset.value,
            quickCustomReminderLabel.value,
        ) { ok, msg ->
            if (ok) {
                ToastUtils.showShort(pageContext.getString(R.string.task_quick_create_edit_success))
                homeViewModel.setShowTaskQuickCreateInput(false)
                taskViewModel.onQuickTaskEditSaved(dueDate)
            } else {
                // A null callback message falls back to the localized edit-failure string.
                ToastUtils.showShort(
                    msg
                        ?: pageContext.getString(R.string.task_quick_create_edit_failed),
                )
            }
        }
        return
    }
    // runCatching captures exceptions from building the request and from the network call. Either
    // kind becomes a failed Result instead of escaping this suspend function.
    val result: Result<ApiResponse<Long>> =
        runCatching {
            val request =
                buildManualCreatePersonalTaskRequest(
                    title,
                    dueDate,
                    quickDurationPreset.value,
                    quickCustomDurationLabel.value,
                    quickReminderPreset.value,
                    quickCustomReminderLabel.value,
                )
            api.createManualTask(request)
        }
    val response: ApiResponse<Long>? = result.getOrNull()
    // Comparing with true treats a null response, caused by a thrown exception, the same as a
    // response reporting failure.
    if (response?.isSuccess == true) {
        ToastUtils.showShort(
            pageContext.getString(R.string.task_quick_create_send_success),
        )
        homeViewModel.setShowTaskQuickCreateInput(false)
        // The preset values are read again here, after the call, so they reflect whatever the
        // state holders contain at this point.
        taskViewModel.afterManualTaskCreated(
            dueDate,
            response.data,
            quickDurationPreset.value,
            quickCustomDurationLabel.value,
            quickReminderPreset.value,
            quickCustomReminderLabel.value,
        )
    } else {
        // A blank server message such as "  " is ignored, and the localized send-failure string is
        // shown instead.
        ToastUtils.showShort(
            response?.message?.takeIf { it.isNotBlank() }
                ?: pageContext.getString(R.string.task_quick_create_send_failed),
        )
    }
}
