package com.lorvoro.nook_client.page.home.task

internal enum class TaskStatus {
    NOT_STARTED,
    COMPLETED,
    ABANDONED,
}
