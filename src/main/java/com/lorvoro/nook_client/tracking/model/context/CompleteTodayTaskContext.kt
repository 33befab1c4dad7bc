/*
 * Holds the details of finishing a task on its planned day, with every field in the map and only
 * some of them in the summary.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class CompleteTodayTaskContext(
    val taskId: String? = null,
    val taskTitle: String,
    val taskDimension: String,
    val feeling: String,
    val actualTime: String,
    val plannedTime: String,
    val timeDeltaMinutes: Int,
    val weather: String,
    val location: String
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        // taskId is left out of the map when null, because the map cannot hold null values.
        taskId?.let { put("taskId", it) }
        put("taskTitle", taskTitle)
        put("taskDimension", taskDimension)
        put("feeling", feeling)
        put("actualTime", actualTime)
        put("plannedTime", plannedTime)
        put("timeDeltaMinutes", timeDeltaMinutes)
        put("weather", weather)
        put("location", location)
    }

    /**
     * The summary uses only title, feeling, actual time and planned time, so timeDeltaMinutes,
     * weather and location appear only in the map.
     */
    override fun toDesc(): String =
        "$taskTitle 任务感受填写(${feeling}) 实际完成时间$actualTime vs 计划时间：$plannedTime；"
}
