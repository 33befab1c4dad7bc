package com.lorvoro.nook_client.page.home.task

import java.time.LocalDate

/** 编辑模式：打开快速创建时从当前任务反解的预填。 */
data class TaskQuickCreateEditPrefill(
    val taskId: Long,
    val title: String,
    val datePreset: TaskQuickCreateDatePreset,
    val customPickedDate: LocalDate?,
    val durationPreset: TaskQuickCreateDurationPreset,
    val customDurationLabel: String?,
    val reminderPreset: TaskQuickCreateReminderPreset,
    val customReminderLabel: String?,
)
