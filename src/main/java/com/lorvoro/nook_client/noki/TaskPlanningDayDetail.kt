package com.lorvoro.nook_client.noki

/**
 * File-private: only code in this same file can construct it.
 */
private data class TaskPlanningDayDetail(
    val dayNumber: Int,
    val theme: String,
    val tasks: List<TaskPlanningTaskItem>
)
