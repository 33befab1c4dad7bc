/*
 * Holds the details of finishing a task after its target date and turns them into a key-value map
 * and a one-line summary for tracking.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class CompletePreviousTaskContext(
    val taskId: String? = null,
    val taskTitle: String,
    val taskDimension: String,
    val feeling: String,
    val completionTime: String,
    val overdueHours: Int,
    val targetDate: String,
    val environment: String,
    val energyLevel: String,
    val userNote: String? = null
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        // Map values are non-null Any, so taskId and userNote are left out of the map when absent
        // rather than stored as null.
        taskId?.let { put("taskId", it) }
        put("taskTitle", taskTitle)
        put("taskDimension", taskDimension)
        put("feeling", feeling)
        put("completionTime", completionTime)
        put("overdueHours", overdueHours)
        put("targetDate", targetDate)
        put("environment", environment)
        put("energyLevel", energyLevel)
        userNote?.let { put("userNote", it) }
    }

    /**
     * The note segment is appended only when userNote is non-null, and taskId never appears in the
     * summary.
     */
    override fun toDesc(): String =
        "${taskDimension}/${taskTitle}；${completionTime} 完成；感受${feeling}；逾期${overdueHours}h；补$targetDate；${environment}/能量$energyLevel${if (userNote != null) "；留言：$userNote" else ""}"
}
