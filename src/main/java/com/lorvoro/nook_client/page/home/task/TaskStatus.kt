/*
 * Lists the three states a task can be in.
 */
package com.lorvoro.nook_client.page.home.task

enum class TaskStatus {
    NOT_STARTED,
    COMPLETED,
    ABANDONED,
}
