/*
 * Describes an abandoned task for tracking, producing a map for structured data and a one-line
 * summary for display.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class AbandonTaskContext(
    val taskId: String? = null,
    val taskTitle: String,
    val taskDimension: String,
    val abandonTime: String,
    val taskAgeHours: Int,
    val reason: String? = null
) : TypedTrackContext {
    /**
     * A null taskId or reason is left out rather than stored, so the map holds four to six
     * entries.
     */
    override fun toMap(): Map<String, Any> = buildMap {
        taskId?.let { this["taskId"] = it }
        this["taskTitle"] = taskTitle
        this["taskDimension"] = taskDimension
        this["abandonTime"] = abandonTime
        this["taskAgeHours"] = taskAgeHours
        reason?.let { this["reason"] = it }
    }

    override fun toDesc(): String = buildString {
        append(taskDimension)
        append("/")
        append(taskTitle)
        append("；")
        append(abandonTime)
        append(" 放弃")
        append("；存续")
        append(taskAgeHours)
        append("h")
        // Blank reasons are dropped here although toMap keeps them: a reason of " " gives a map
        // entry but no reason segment.
        reason?.takeIf { it.isNotBlank() }?.let {
            append("；原因：")
            append(it)
        }
    }
}
