package com.lorvoro.nook_client.noki

/**
 * Internal to the module, like TaskPlanningTaskItem.
 */
internal data class TaskPlanningDayDetail(
    val dayNumber: Int,
    val theme: String,
    val tasks: List<TaskPlanningTaskItem>
)
