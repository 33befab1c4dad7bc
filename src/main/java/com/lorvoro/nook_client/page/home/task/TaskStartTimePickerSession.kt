package com.lorvoro.nook_client.page.home.task

import java.time.LocalDate

/** Task and source date for an open start-time picker. */
data class TaskStartTimePickerSession(
    val taskId: Long,
    val sourceDate: LocalDate,
)
