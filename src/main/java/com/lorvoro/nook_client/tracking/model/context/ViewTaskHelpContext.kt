/*
 * Packs a task-help view event into a tracking map, leaving out taskId when it is null, and into a
 * summary that starts with dimension and title.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class ViewTaskHelpContext(
    val taskId: String? = null,
    val taskTitle: String,
    val taskDimension: String,
    val stayDuration: Double,
    val viewedAgentSuggestion: Boolean
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> {
        return buildMap {
            taskId?.let { put("taskId", it) }
            put("taskTitle", taskTitle)
            put("taskDimension", taskDimension)
            put("stayDuration", stayDuration)
            put("viewedAgentSuggestion", viewedAgentSuggestion)
        }
    }

    override fun toDesc(): String {
        // For dimension "A" and title "B" the summary begins "A/B", and a stayDuration of 3.0
        // prints as "3.0".
        return "$taskDimension/$taskTitle；停留${stayDuration}秒；是否查看Agent建议：$viewedAgentSuggestion"
    }
}
