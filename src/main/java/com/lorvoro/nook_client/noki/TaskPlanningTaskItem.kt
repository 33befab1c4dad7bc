/*
 * Holds one planned task; tags and description default to empty.
 */
package com.lorvoro.nook_client.noki

internal data class TaskPlanningTaskItem(
    val title: String,
    val skillTags: List<String> = emptyList(),
    val description: String = ""
)
